/*
 * Turns a ConnectionInfo into a configured Druid connection pool. The URL is built from host, port
 * and database for MySQL, or replaced by a fixed in-memory H2 URL when the type is h2. Optional
 * URL parameters are then appended, and the pool gets a fixed size with connection checks switched
 * off.
 */
package com.alibaba.cloud.analyticdb.tool;

import com.alibaba.druid.pool.DruidDataSource;
import com.mysql.jdbc.Driver;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceFactory {
    private static final Logger log = LoggerFactory.getLogger(DataSourceFactory.class);

    public static final String JDBC_H2_PREFIX = "jdbc:h2:mem:test";
    public static final String JDBC_MYSQL_PREFIX = "jdbc:mysql://";

    public static DataSource createDatasource(ConnectionInfo connectionInfo){
        log.info("create datasource {}", connectionInfo);
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUsername(connectionInfo.getUsername());
        dataSource.setPassword(connectionInfo.getPassword());
        String url = JDBC_MYSQL_PREFIX + connectionInfo.getIp() + ":" + connectionInfo.getPort() + "/" + connectionInfo.getDatabaseName();
        dataSource.setDriverClassName(Driver.class.getName());
        // For h2 the ip, port and database name are ignored, but urlParam is still appended below
        // because that check runs after this branch.
        if (connectionInfo.getDatabaseType() == DATABASE.h2) {
            url = JDBC_H2_PREFIX;
            dataSource.setDriverClassName("org.h2.Driver");
            log.info("use database h2");
        }
        if (StringUtils.isNotEmpty(connectionInfo.getUrlParam())) {
            // One "?" is added before the whole urlParam string, so several parameters must
            // already be joined inside it.
            url = url + "?" + connectionInfo.getUrlParam();
        }

        dataSource.setUrl(url);

        // pool configuration
        dataSource.setInitialSize(connectionInfo.getConnectionPoolSize());
        // Initial size, min idle and max active all come from the same value, so the pool opens
        // that many connections up front and never grows past it.
        dataSource.setMinIdle(connectionInfo.getConnectionPoolSize());
        dataSource.setMaxActive(connectionInfo.getConnectionPoolSize());
        dataSource.setPoolPreparedStatements(false);

        // validate connection
        dataSource.setValidationQuery("select 1");
        dataSource.setValidationQueryTimeout(1000);
        // A caller waiting for a free connection blocks for up to 60000 ms before the pool gives
        // up.
        dataSource.setMaxWait(60000);
        dataSource.setTimeBetweenEvictionRunsMillis(180000);
        // Idle, borrow and return checks are all off, so connections are handed out without
        // running the validation query on those paths.
        dataSource.setTestWhileIdle(false);
        dataSource.setTestOnBorrow(false);
        dataSource.setTestOnReturn(false);

        // abandoned connection handling
        dataSource.setRemoveAbandoned(false);
        dataSource.setLogAbandoned(false);

        return dataSource;
    }

}
