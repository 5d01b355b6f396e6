/*
 * Subclass of BasicDataSource that adds no behavior beyond its own serialVersionUID.
 */
package org.apache.commons.dbcp;

public class ManagedBasicDataSource extends BasicDataSource implements BasicDataSourceMBean {
    private static final long serialVersionUID = 1L;
}
