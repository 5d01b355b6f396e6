/*
 * Marker interface that adds nothing to DataSource and declares no methods of its own.
 */
package com.mchange.v2.c3p0;

import javax.sql.DataSource;

public interface PooledDataSource extends DataSource {

}
