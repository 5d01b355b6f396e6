/*
 * Holds one database connection's settings as mutable fields with plain getters and setters, and
 * renders them as text for logging. Nothing is checked here: the port stays a string, and any
 * field left unset stays null, or 0 for the pool size.
 */
package com.alibaba.cloud.analyticdb.tool;

/**
 * Connection settings that ImportTool collects and DataSourceFactory turns into a pool.
 */
public class ConnectionInfo {

    private String ip;
    private String port;
    private String username;
    private String password;
    private String databaseName;
    private String urlParam;
    /**
     * Starts at 0 like any int field and is stored as given, with no check for zero or negative
     * sizes.
     */
    private int connectionPoolSize;
    /**
     * Defaults to mysql, so a caller that never calls setDatabaseType gets the mysql kind.
     */
    private DATABASE databaseType = DATABASE.mysql;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUrlParam() {
        return urlParam;
    }

    public void setUrlParam(String urlParam) {
        this.urlParam = urlParam;
    }

    public int getConnectionPoolSize() {
        return connectionPoolSize;
    }

    public void setConnectionPoolSize(int connectionPoolSize) {
        this.connectionPoolSize = connectionPoolSize;
    }

    public DATABASE getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DATABASE databaseType) {
        this.databaseType = databaseType;
    }

    @Override
    public String toString() {
        // Every field except the password is printed as stored, so unset ones show as null.
        final StringBuilder sb = new StringBuilder("ConnectionInfo{");
        sb.append("ip='").append(ip).append('\'');
        sb.append(", port='").append(port).append('\'');
        sb.append(", username='").append(username).append('\'');
        // The password is replaced by a fixed mask so that logging this object never prints it.
        sb.append(", password='").append("***").append('\'');
        sb.append(", databaseName='").append(databaseName).append('\'');
        sb.append(", urlParam='").append(urlParam).append('\'');
        sb.append(", connectionPoolSize=").append(connectionPoolSize);
        sb.append(", databaseType=").append(databaseType);
        sb.append('}');
        return sb.toString();
    }
}
