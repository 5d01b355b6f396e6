/*
 * Opens a pool through each of the c3p0 and dbcp class names and runs one query on it. Each pool
 * is closed in a finally block, so a failed assertion still releases it.
 */
package org.apache.commons.dbcp;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Druid pools under their c3p0 and dbcp names, on an in-memory H2 database.
 */
class PoolNamesTest {

    @Test
    void c3p0NameQueries() throws Exception {
        ComboPooledDataSource dataSource = new ComboPooledDataSource();
        dataSource.setDriverClass("org.h2.Driver");
        dataSource.setJdbcUrl("jdbc:h2:mem:c3p0");
        dataSource.setUser("sa");
        dataSource.setPassword("");
        try {
            assertQueries(dataSource);
        } finally {
            dataSource.close();
        }
    }

    @Test
    void dbcpNamesQuery() throws Exception {
        // ManagedBasicDataSource gets exactly the same setup as BasicDataSource, which the array's
        // element type allows.
        for (BasicDataSource dataSource : new BasicDataSource[] {new BasicDataSource(), new ManagedBasicDataSource()}) {
            dataSource.setDriverClassName("org.h2.Driver");
            dataSource.setUrl("jdbc:h2:mem:dbcp");
            dataSource.setUsername("sa");
            dataSource.setPassword("");
            try {
                assertQueries(dataSource);
            } finally {
                dataSource.close();
            }
        }
    }

    private static void assertQueries(DataSource dataSource) throws Exception {
        try (Connection conn = dataSource.getConnection();
             ResultSet rs = conn.createStatement().executeQuery("select 40 + 2")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }
}
