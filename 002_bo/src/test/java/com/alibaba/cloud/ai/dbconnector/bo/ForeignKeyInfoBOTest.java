/*
 * Checks that ForeignKeyInfoBO's builder stores each of the four fields. It also checks that two
 * objects built from equal values are equal and have equal hash codes.
 */
package com.alibaba.cloud.ai.dbconnector.bo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ForeignKeyInfoBOTest {

    @Test
    void builderFillsFieldsAndEqualityComparesThem() {
        ForeignKeyInfoBO first = build("id");
        ForeignKeyInfoBO second = build("id");

        assertEquals("orders", first.getTable());
        assertEquals("customer_id", first.getColumn());
        assertEquals("customers", first.getReferencedTable());
        assertEquals("id", first.getReferencedColumn());
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        // Changing only the referenced column breaks equality, so that field takes part in equals.
        assertNotEquals(first, build("code"));
    }

    private static ForeignKeyInfoBO build(String referencedColumn) {
        return ForeignKeyInfoBO.builder().table("orders").column("customer_id")
                .referencedTable("customers").referencedColumn(referencedColumn).build();
    }
}
