package org.apache.commons.dbcp;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BasicDataSourceTest {

    @Test
    void queriesThroughBothPools() throws Exception {
        for (BasicDataSource dataSource : new BasicDataSource[] {new BasicDataSource(), new ManagedBasicDataSource()}) {
            dataSource.setDriverClassName("org.h2.Driver");
            dataSource.setUrl("jdbc:h2:mem:dbcp");
            dataSource.setUsername("sa");
            dataSource.setPassword("");
            try (Connection conn = dataSource.getConnection();
                 ResultSet rs = conn.createStatement().executeQuery("select 40 + 2")) {
                assertTrue(rs.next());
                assertEquals(42, rs.getInt(1));
            } finally {
                dataSource.close();
            }
        }
    }
}
