package org.apache.commons.dbcp;

import com.alibaba.druid.pool.DruidDataSource;

/**
 * database connection pool data source implementation for commons-dbcp
 */
public class BasicDataSource extends DruidDataSource implements BasicDataSourceMBean {
    /**
     * The fixed serial version keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;
}
