package com.alibaba.cloud.analyticdb.tool;

import com.alibaba.cloud.analyticdb.tool.encrypt.Base64Encrypter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.api.Trigger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the tool with -T h2: it opens jdbc:h2:mem:test, the database this test keeps open.
 */
class ImportToolTest {

    private static final String DDL = "CREATE TABLE t_import (\n"
            + "  id int NOT NULL AUTO_INCREMENT,\n"
            + "  name varchar(32),\n"
            + "  amount int,\n"
            + "  created date,\n"
            + "  PRIMARY KEY (id)\n"
            + ");\n";

    private static Connection connection;

    @TempDir
    Path dir;

    private File ddlFile;

    @BeforeAll
    static void openDatabase() throws SQLException {
        connection = DriverManager.getConnection(DataSourceFactory.JDBC_H2_PREFIX, "sa", "secret");
    }

    @AfterAll
    static void closeDatabase() throws SQLException {
        connection.close();
    }

    @BeforeEach
    void createTable() throws Exception {
        ImportTool.STOP = false;
        ImportTool.ERROR_OCCURRED = false;
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("create table t_import (id int auto_increment primary key, name varchar(32), amount int, created date)");
        }
        ddlFile = write("ddl.sql", DDL);
    }

    @AfterEach
    void dropTable() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("drop table t_import");
        }
    }

    @Test
    void importsRowsWithStructureFromDdlFile() throws Exception {
        // blank lines are skipped, mid-file and after the last full batch
        File data = write("data.txt", "name|amount|created\nAlice|10|2024-01-02\n\n|20|null\nBob|NULL|\n\n");

        String log = capture(() -> run(data.getPath(), "-b", "3", "-d", "true"));

        assertEquals(Arrays.asList("1 Alice 10 2024-01-02", "2 null 20 null", "3 Bob null null"), rows());
        assertFalse(ImportTool.ERROR_OCCURRED);
        assertTrue(log.contains("all import finished successfully!"), log);
    }

    @Test
    void countsRowsAndTouchesFlagFileAfterImport() throws Exception {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            content.append("n").append(i).append('|').append(i).append("|2024-01-01\n");
        }
        File data = write("data.txt", content.toString());
        File flag = dir.resolve("done.flag").toFile();

        String log = capture(() -> run(data.getPath(), "-c", "4", "-r", "true", "-a", flag.getPath()));

        assertTrue(log.contains("concurrency=4,"), log);
        assertTrue(log.contains("t_import row count=300, file=" + data.getPath() + " add 300 rows"), log);
        assertTrue(flag.exists());
    }

    @Test
    void importsIntoSingleColumnTable() throws Exception {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("create table t_single (name varchar(32))");
        }
        File data = write("data.txt", "Alice\nBob\n");
        ddlFile = write("single.sql", "create table t_single (name varchar(32));");

        run(data.getPath(), "-t", "t_single");

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("select count(*) from t_single")) {
            rs.next();
            assertEquals(2, rs.getInt(1));
            stmt.execute("drop table t_single");
        }
    }

    @Test
    void waitsForInsertsThatOutlastThirtySeconds() throws Exception {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("create trigger slow_insert before insert on t_import for each row call \"" + SlowInsert.class.getName() + "\"");
        }
        File data = write("data.txt", "Alice|10|2024-01-02\n");

        run(data.getPath());

        assertEquals(1, rows().size());
    }

    public static class SlowInsert implements Trigger {
        @Override
        public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
            try {
                Thread.sleep(31000);
            } catch (InterruptedException e) {
                throw new SQLException(e);
            }
        }
    }

    @Test
    void dryRunPrintsEscapedInsertsAndInsertsNothing() throws Exception {
        File data = write("data.txt", "O'Brien|1|2024-01-02\na\\b|2|2024-01-03\n");

        String printed = capture(() -> run(data.getPath(), "-Q", "true"));

        assertTrue(printed.contains("insert into t_import(name,amount,created) VALUES('O\\'Brien',1,'2024-01-02')"), printed);
        assertTrue(printed.contains("VALUES('a\\\\b',2,'2024-01-03')"), printed);
        assertTrue(rows().isEmpty());
    }

    @Test
    void importsDirectoryInRunsWithHexDelimiter() throws Exception {
        Path data = Files.createDirectory(dir.resolve("data"));
        for (int i = 1; i <= 3; i++) {
            Files.write(data.resolve("part" + i + ".txt"), ("n" + i + "\u0007" + i + "\u00072024-01-0" + i + "\n").getBytes(StandardCharsets.UTF_8));
        }

        String log = capture(() -> run(data.toString(), "-l", "hex07", "-m", "2"));

        assertEquals(3, rows().size());
        assertTrue(log.contains("execute batch #1"), log);
    }

    @Test
    void decodesBase64PasswordAndRefusesMalformedOne() throws Exception {
        File data = write("data.txt", "Alice|10|2024-01-02\n");

        String log = capture(() -> run(data.getPath(), "-B", "true", "-p", "!!not-base64!!"));
        assertTrue(log.contains("Malformed encrypted password"), log);
        assertTrue(rows().isEmpty());

        run(data.getPath(), "-B", "true", "-p", Base64Encrypter.INSTANCE.encrypt("secret"));
        assertEquals(1, rows().size());
    }

    @Test
    void failedInsertStopsImportUnlessIgnoringErrors() throws Exception {
        StringBuilder content = new StringBuilder("bad|oops|2024-01-01\n");
        for (int i = 0; i < 20; i++) {
            content.append("ok").append(i).append('|').append(i).append("|2024-01-01\n");
        }
        File data = write("data.txt", content.toString());

        String log = capture(() -> run(data.getPath(), "-w", "5"));
        assertTrue(ImportTool.ERROR_OCCURRED);
        assertTrue(rows().size() < 20, "import went on after the failure");
        assertTrue(log.contains("all import finished with ERROR!"), log);

        ImportTool.STOP = false;
        ImportTool.ERROR_OCCURRED = false;
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("delete from t_import");
        }
        run(data.getPath(), "-w", "5", "-I", "true");
        assertTrue(ImportTool.ERROR_OCCURRED);
        assertEquals(20, rows().size());
    }

    private void run(String dataFile, String... extra) {
        // an option's first value counts, so the extra arguments go first
        List<String> args = new ArrayList<>(Arrays.asList(extra));
        args.addAll(Arrays.asList("-T", "h2", "-z", "", "-h", "127.0.0.1", "-P", "0",
                "-u", "sa", "-p", "secret", "-D", "test", "-t", "t_import", "-C", ddlFile.getPath(), "-f", dataFile));
        ImportTool.run(args.toArray(new String[0]));
    }

    private List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("select id, name, amount, created from t_import order by id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getObject(3) + " " + rs.getString(4));
            }
        }
        return rows;
    }

    private File write(String name, String content) throws IOException {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /**
     * What the action prints: the tool's log goes to System.err, dry-run statements to System.out.
     */
    private static String capture(Runnable action) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(buffer, true);
        System.setOut(both);
        System.setErr(both);
        try {
            action.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }
}
