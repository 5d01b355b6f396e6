/*
 * Empty interface extending BasicDataSourceMBean that declares no members of its own.
 */
package org.apache.commons.dbcp;

public interface ManagedBasicDataSourceMBean extends BasicDataSourceMBean {

}
