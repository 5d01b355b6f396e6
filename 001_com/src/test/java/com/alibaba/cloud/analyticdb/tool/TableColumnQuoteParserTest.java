/*
 * Checks how TableColumnQuoteParser reads a CREATE TABLE statement into an ordered list of
 * column-name and needs-quotes pairs, both from a string and from a DDL file. The describe helper
 * flattens a list into one name=flag string, so a single assertEquals checks order, names and
 * flags together.
 */
package com.alibaba.cloud.analyticdb.tool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TableColumnQuoteParserTest {

    @TempDir
    Path dir;

    @Test
    void parsesShowCreateTableOutput() {
        String sql = "CREATE TABLE `orders` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `customer` varchar(64) NOT NULL,\n"
                + "  `amount` decimal(10,2) DEFAULT NULL,\n"
                + "  `created` datetime DEFAULT NULL,\n"
                + "  `note` text DEFAULT NULL,\n"
                + "  `code` char(3) DEFAULT NULL,\n"
                + "  `at` time DEFAULT NULL,\n"
                + "  `body` longtext,\n"
                + "  `mood` enum('ok','bad'),\n"
                + "  PRIMARY KEY (`id`)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci";

        // In the expected list the auto-increment id column is absent and the backquotes stay on
        // the names. Only the decimal column comes back false; the text, date, time, char and enum
        // columns come back true. The PRIMARY KEY line adds no entry.
        assertEquals("[`customer`=true, `amount`=false, `created`=true, `note`=true, `code`=true, `at`=true, `body`=true, `mood`=true]",
                describe(TableColumnQuoteParser.parseSql(sql, "orders")));
        // A table name that is not in the statement gives null rather than an empty list.
        assertNull(TableColumnQuoteParser.parseSql(sql, "customers"));
    }

    @Test
    void findsTableInDdlFileDroppingPartitionAndClusteredKey() throws Exception {
        File ddl = Files.write(dir.resolve("ddl.sql"), ("create table events_archive (a int);\n"
                + "CREATE TABLE IF NOT EXISTS events (\n"
                + " id bigint,\n"
                + " kind varchar(16),\n"
                + " at timestamp,\n"
                + " CLUSTERED KEY idx_at(at DESC)\n"
                + ") PARTITION BY HASH KEY(id) PARTITION NUM 16;\n").getBytes(StandardCharsets.UTF_8)).toFile();

        // Only the events table is read, even though events_archive comes first and begins with
        // the same name. The CLUSTERED KEY line and the PARTITION clause add no columns.
        assertEquals("[id=false, kind=true, at=true]",
                describe(TableColumnQuoteParser.parseColumnQuotes(ddl.getPath(), "events")));
        // Reading from a file, a missing table throws instead of returning null as parseSql does.
        assertThrows(RuntimeException.class, () -> TableColumnQuoteParser.parseColumnQuotes(ddl.getPath(), "missing"));
    }

    private static String describe(List<Pair<String, Boolean>> columns) {
        List<String> result = new ArrayList<>();
        for (Pair<String, Boolean> column : columns) {
            result.add(column.getObject1() + "=" + column.getObject2());
        }
        return result.toString();
    }
}
