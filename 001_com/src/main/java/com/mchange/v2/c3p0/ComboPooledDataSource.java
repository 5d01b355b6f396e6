package com.mchange.v2.c3p0;

import com.alibaba.druid.pool.DruidDataSourceC3P0Adapter;

/**
 * database connection pool data source implementation for c3p0
 */
@SuppressWarnings("serial")
public class ComboPooledDataSource extends DruidDataSourceC3P0Adapter implements PooledDataSource {
    
}
