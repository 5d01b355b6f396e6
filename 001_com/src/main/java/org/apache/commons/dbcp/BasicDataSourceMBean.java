/*
 * Empty interface that only extends DruidDataSourceMBean and declares no members of its own.
 */
package org.apache.commons.dbcp;

import com.alibaba.druid.pool.DruidDataSourceMBean;

public interface BasicDataSourceMBean extends DruidDataSourceMBean {

}
