/*
 * Selects which backend DataSourceFactory builds a pool for: MySQL or in-memory H2.
 */
package com.alibaba.cloud.analyticdb.tool;

public enum DATABASE {

    mysql,
    h2;
}
