/*
 * Bulk-loads delimited text files into a MySQL-protocol table by turning their lines into
 * multi-row INSERT statements. runMain parses the command-line options, resolves the file list,
 * gets the column names and per-column quoting flags from the table's DDL, builds the INSERT
 * prefix, and calls doRun once per group of files. doRun starts one producer thread per file, each
 * running execute to read lines with a Scanner and build batches, plus a shared thread pool whose
 * tasks run the statements on pooled connections. A fair semaphore of windowSize permits caps the
 * batches held in memory: a producer takes a permit before building a batch, and the task returns
 * it after running it. The static STOP and ERROR_OCCURRED flags carry failures from tasks back to
 * the producers and to the final log line.
 */
package com.alibaba.cloud.analyticdb.tool;

import com.alibaba.cloud.analyticdb.tool.encrypt.Base64Encrypter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds each option as an instance field with its default value; runMain sets the fields before
 * doRun and execute read them, so one instance serves one run.
 */
public class ImportTool {

    private static final Logger log = LoggerFactory.getLogger(ImportTool.class);

    private static final String JAR_NAME = "adb-import-tool.jar";

    /**
     * Connection and target settings. The empty defaults never reach the database, because ip,
     * port, username, password, databaseName, tableName and dataFile are all required and a
     * missing one ends the run through missArgument.
     */
    String ip = "";
    String port = "";
    String databaseName = "";
    String username = "";
    String password = "";
    /**
     * Raised to concurrency in runMain when the concurrency option is larger than it.
     */
    int connectionPoolSize = 2;
    String tableName = "";
    /**
     * Core thread count of the insert pool in doRun, that is how many statements run at once; it
     * does not depend on the number of files.
     */
    int concurrency = 1;
    String dataFile = "";
    String createTableFile = "";
    /**
     * Rows per INSERT statement; runMain rejects values below 1.
     */
    int batchSize = 1;
    /**
     * lineSeparator and delimiter are regular expressions, not literals: Scanner.useDelimiter and
     * String.split both compile them, so the default "\\|" matches a literal bar and "\\n" a
     * newline. A value starting with "hex" is converted in runMain first.
     */
    String lineSeparator = "\\n";
    String delimiter = "\\|";
    String encoding = "UTF-8";
    boolean nullAsQuotes = false;
    /**
     * Semaphore permits in doRun: the most batches that can be built but not yet executed at one
     * time, across all producers of one doRun call.
     */
    int windowSize = 128;
    /**
     * Files per doRun call when the list is longer; the default gives a single call for all files.
     */
    int maxConcurrentNumOfFilesToImport = Integer.MAX_VALUE;
    boolean insertWithColumnNames = true;
    boolean printRowCount = false;
    String createEmptyFinishFilePath = "";
    int failureSqlPrintLengthLimit = 1000;
    String connectionUrlParam = "characterEncoding=utf-8";
    boolean skipHeader = false;
    boolean disableInsertOnlyPrintSql = false;
    /**
     * Lines skipped after the optional header; -1 and 0 both skip nothing, since execute loops
     * only while its counter is below this value.
     */
    int skipLineNum = -1;
    boolean encryptPassword = false;
    boolean escapeSlashAndSingleQuote = true;
    boolean ignoreErrors = false;
    boolean printErrorSql = true;
    boolean printErrorStackTrace = false;
    /**
     * Set from a lower-cased option value with valueOf, so an unknown name throws
     * IllegalArgumentException, which runMain logs as an argument error.
     */
    DATABASE databaseType = DATABASE.mysql;

    // stop import if some exception occur
    public static volatile boolean STOP = false;

    /**
     * Set by a failing insert task or by a producer that hits a bad line, and read by runMain for
     * the final message. This class only ever sets it and STOP to true, so their values carry over
     * to later file groups and to any later run in the same process.
     */
    public static volatile boolean ERROR_OCCURRED = false;

    /**
     * SEARCH_LIST and REPLACEMENT_LIST pair up by index: a single quote becomes backslash-quote
     * and a backslash becomes two backslashes. StringUtils.replaceEach applies both in one pass,
     * so the backslashes it inserts are not escaped again; for example a\b'c becomes a\\b\'c.
     */
    private static final String[] REPLACEMENT_LIST = { "\\'", "\\\\" };
    private static final String[] SEARCH_LIST = { "'", "\\" };

    /**
     * Each producer thread gets its own builder, preallocated for 4 Mi chars. execute keeps the
     * INSERT prefix at its start and clears only what follows, and it copies the content to a
     * String before submitting, so reusing the builder never changes a statement already handed to
     * the pool.
     */
    static ThreadLocal<StringBuilder> sbThlocal = ThreadLocal.withInitial(() -> new StringBuilder(4 * 1024 * 1024));

    public static void main(String[] arguments) {
        run(arguments);
    }

    /**
     * Uses a fresh instance, so every option field starts from its default; the static flags are
     * not reset here.
     */
    public static void run(String[] arguments) {
        ImportTool tool = new ImportTool();
        tool.runMain(arguments);
    }

    /**
     * Options are read in an order that later steps rely on. connectionPoolSize comes before
     * concurrency so the pool can be raised to match, concurrency comes before windowSize, and
     * password comes before encryptPassword so the decrypt sees it. Missing or bad options end in
     * IllegalArgumentException, which is logged by message only.
     */
    private void runMain(String[] arguments) {
        CommandLineParser parser = new DefaultParser();
        Options options = new Options();
        options.addOption("p", "help", false, "usage");
        options.addOption("h", "ip", true, "ip");
        options.addOption("P", "port", true, "port");
        options.addOption("u", "username", true, "username");
        options.addOption("p", "password", true, "password");
        options.addOption("D", "databaseName", true, "database");
        options.addOption("t", "tableName", true, "table name。导入表名");
        options.addOption("f", "dataFile", true, "files to import。1）导入的文件夹绝对路径，或者 2）单个文件绝对路径，或者3）多个文件路径逗号分隔");
        options.addOption("O", "connectionPoolSize", true, "connectionPoolSize。选填，默认2。最小值为concurrency大小。ADB MySQL数据库连接池大小");
        options.addOption("c", "concurrency", true, "number of concurrent threads to import。选填，默认1。客户端并行导入线程数，与文件数解耦，例如导入1个文件，并行度可以是1，表示顺序顺序写入，也可以是4会起到并行作用；导入文件夹下的多个文件，并行度可以是32");
        options.addOption("C", "createTableFile", true, "create table sql file，存储show create table <table name>，即表结构，注意要去掉PARTITION BY这句，因为jsqlparser不支持");
        options.addOption("b", "batchSize", true, "insert values batch size。选填，默认1。批量写ADB的攒批数，是insert into table values (..),(..)的数量，大于2048会起到比较好的聚批效果");
        options.addOption("s", "lineSeparator", true, "file line separator。选填，默认\\\\n。行分隔符，例如\\\\n表示换行，十六进制\\x0d\\x06\\x08\\x0a用hex0d06080a表示");
        options.addOption("l", "delimiter", true, "file column delimiter。选填，默认\\\\|。列分隔符，例如\\\\|，十六进制\\x07\\x07用hex0707表示, \\001就是纯的\\001分隔");
        options.addOption("o", "encoding", true, "file content encoding。选填，默认UTF-8。文件编码，填GBK或者UTF-8。");
        options.addOption("n", "nullAsQuotes", true, "选填，默认false。如果true，则||会变成''；否则就填null，推荐用false，填null");
        options.addOption("w", "windowSize", true, "overlap io，insert into sql window size。选填，默认128。从文件读出的行攒批batchSize拼成insert sql，这个sql的缓存数量，便于发送给ADB的时候做到流水线加速，io和计算分离，类似滑动窗口，提高客户端性能");
        options.addOption("m", "maxConcurrentNumOfFilesToImport", true, "默认Integer.MAX_VALUE，也就是读所有文件。当dataFile是一个目录的时候，一批最多并行导入多少文件，分N批执行。占用内存大小恒定等于batchSize的sql * windowSize，避免OOM");
        options.addOption("r", "printRowCount", true, "每个文件导入完毕后是否打印目标表实际行数。选填，默认false");
        options.addOption("a", "createEmptyFinishFilePath", true, "导入完毕后是否touch一个标志文件。选填，默认空字符串表示不touch < file>");
        options.addOption("x", "insertWithColumnNames", true, "是否插入的时候带列名，insert into tb(column1, column2)，如果不带列名需要列和数据库定义顺序一致。选填，默认true");
        options.addOption("y", "failureSqlPrintLengthLimit", true, "执行insert sql失败时候会打印sql，这里是截断的长度，避免太长。选填，默认1000");
        options.addOption("z", "connectionUrlParam", true, "数据库连接参数。选填，默认?characterEncoding=utf-8");
        options.addOption("d", "skipHeader", true, "跳过表头。选填，默认false");
        options.addOption("Q", "disableInsertOnlyPrintSql", true, "不真正执行insert，仅仅打印sql。选填，默认false");
        options.addOption("k", "skipLineNum", true, "跳过的行数，类似IGNORE number {LINES | ROWS}。选填，默认-1不跳过");
        options.addOption("B", "encryptPassword", true, "数据库密码是否使用加密算法加密。选填，默认false，表示密码没有被加密");
        options.addOption("E", "escapeSlashAndSingleQuote", true, "是否转义列中的\\以及'符号。选填，默认true，表示需要转义，转义对于客户端有一定字符串解析的性能损失，特殊情况下保证没有转义字符，可以置false");
        options.addOption("I", "ignoreErrors", true, "导入数据遇到错误，是否忽略失败的批次，包含batchSize行数据。选填，默认false");
        options.addOption("N", "printErrorSql", true, "导入数据遇到错误，是否打印出错的sql。选填，默认true");
        options.addOption("S", "printErrorStackTrace", true, "导入数据遇到错误，printErrorSql=true时，是否打印出错的栈信息。选填，默认false");
        options.addOption("T", "databaseType", true, "选择导入的数据库类型，默认mysql, 目前只支持mysql");
        try {
            CommandLine line = parser.parse(options, arguments);
            if (line.hasOption("help")) {
                showHelp(options);
                return;
            }

            if (line.hasOption("ip")) {
                ip = line.getOptionValue("ip");
                Preconditions.checkArgument(StringUtils.isNotEmpty(ip), "ip is illegal");
            } else {
                // missArgument prints the usage and throws, so control jumps to the
                // IllegalArgumentException handler at the end of the method.
                missArgument(options, "ip");
            }

            if (line.hasOption("port")) {
                port = line.getOptionValue("port");
                Preconditions.checkArgument(StringUtils.isNotEmpty(port), "port is empty");
            } else {
                missArgument(options, "port");
            }

            if (line.hasOption("username")) {
                username = line.getOptionValue("username");
            } else {
                missArgument(options, "username");
            }

            if (line.hasOption("password")) {
                password = line.getOptionValue("password");
            } else {
                missArgument(options, "password");
            }

            if (line.hasOption("databaseName")) {
                databaseName = line.getOptionValue("databaseName");
            } else {
                missArgument(options, "databaseName");
            }

            if (line.hasOption("tableName")) {
                tableName = line.getOptionValue("tableName");
            } else {
                missArgument(options, "tableName");
            }

            if (line.hasOption("dataFile")) {
                dataFile = line.getOptionValue("dataFile");
            } else {
                missArgument(options, "dataFile");
            }

            if (line.hasOption("connectionPoolSize")) {
                connectionPoolSize = Integer.parseInt(line.getOptionValue("connectionPoolSize"));
            }

            if (line.hasOption("createEmptyFinishFilePath")) {
                createEmptyFinishFilePath = line.getOptionValue("createEmptyFinishFilePath");
            }

            if (line.hasOption("concurrency")) {
                concurrency = Integer.parseInt(line.getOptionValue("concurrency"));
                // Example: concurrency 8 with the default pool of 2 sets the pool to 8. The pool
                // option is parsed above this, so an explicit pool larger than concurrency is
                // kept.
                if (concurrency > connectionPoolSize) {
                    connectionPoolSize = concurrency;
                    log.warn("force set connectionPoolSize to {}, identical with concurrency", concurrency);
                }
            }
            if (line.hasOption("createTableFile")) {
                createTableFile = line.getOptionValue("createTableFile");
            }

            if (line.hasOption("batchSize")) {
                batchSize = Integer.parseInt(line.getOptionValue("batchSize"));
                Preconditions.checkArgument(batchSize > 0, "batchSize should be greater than 0");
            }

            if (line.hasOption("lineSeparator")) {
                lineSeparator = line.getOptionValue("lineSeparator");
            }

            if (line.hasOption("delimiter")) {
                delimiter = line.getOptionValue("delimiter");
            }

            if (line.hasOption("encoding")) {
                encoding = line.getOptionValue("encoding");
            }

            if (line.hasOption("nullAsQuotes")) {
                nullAsQuotes = Boolean.parseBoolean(line.getOptionValue("nullAsQuotes"));
            }

            if (line.hasOption("windowSize")) {
                windowSize = Integer.parseInt(line.getOptionValue("windowSize"));
                Preconditions.checkArgument(windowSize > 4, "min window size should be greater than 4");
                // This check runs only when the option is given, so the default of 128 stays even
                // with a higher concurrency. Example: windowSize 6 with concurrency 8 becomes
                // max(256, 16) = 256.
                if (windowSize < concurrency) {
                    windowSize = Math.max(256, concurrency * 2);
                    log.warn("force set windowSize to {}, identical with concurrency * 2, max is 256", windowSize);
                }
            }
            if (line.hasOption("maxConcurrentNumOfFilesToImport")) {
                maxConcurrentNumOfFilesToImport = Integer.parseInt(line.getOptionValue("maxConcurrentNumOfFilesToImport"));
                Preconditions.checkArgument(maxConcurrentNumOfFilesToImport > 0, "maxConcurrentNumOfFilesToImport should be greater than 0");
            }
            if (line.hasOption("printRowCount")) {
                printRowCount = Boolean.parseBoolean(line.getOptionValue("printRowCount"));
            }

            if (line.hasOption("insertWithColumnNames")) {
                insertWithColumnNames = Boolean.parseBoolean(line.getOptionValue("insertWithColumnNames"));
            }

            if (line.hasOption("failureSqlPrintLengthLimit")) {
                failureSqlPrintLengthLimit = Integer.parseInt(line.getOptionValue("failureSqlPrintLengthLimit"));
            }

            if (line.hasOption("connectionUrlParam")) {
                connectionUrlParam = line.getOptionValue("connectionUrlParam");
            }

            if (line.hasOption("skipHeader")) {
                skipHeader = Boolean.parseBoolean(line.getOptionValue("skipHeader"));
            }

            if (line.hasOption("disableInsertOnlyPrintSql")) {
                disableInsertOnlyPrintSql = Boolean.parseBoolean(line.getOptionValue("disableInsertOnlyPrintSql"));
            }

            if (line.hasOption("skipLineNum")) {
                skipLineNum = Integer.parseInt(line.getOptionValue("skipLineNum"));
            }

            if (line.hasOption("encryptPassword")) {
                encryptPassword = Boolean.parseBoolean(line.getOptionValue("encryptPassword"));
                // Decoding relies on the password option having been read above. Any decode
                // failure is turned into an argument error, so only its message is logged.
                if (encryptPassword) { // need to decrypt password
                    try {
                        password = Base64Encrypter.INSTANCE.decrypt(password);
                    } catch (Exception ex) {
                        log.error(ex.getMessage());
                        throw new IllegalArgumentException("Malformed encrypted password, please check your password!");
                    }
                }
            }

            if (line.hasOption("escapeSlashAndSingleQuote")) {
                escapeSlashAndSingleQuote = Boolean.parseBoolean(line.getOptionValue("escapeSlashAndSingleQuote"));
            }

            if (line.hasOption("ignoreErrors")) {
                ignoreErrors = Boolean.parseBoolean(line.getOptionValue("ignoreErrors"));
            }

            if (line.hasOption("printErrorSql")) {
                printErrorSql = Boolean.parseBoolean(line.getOptionValue("printErrorSql"));
            }

            if (line.hasOption("printErrorStackTrace")) {
                printErrorStackTrace = Boolean.parseBoolean(line.getOptionValue("printErrorStackTrace"));
            }

            if (line.hasOption("databaseType")) {
                databaseType = DATABASE.valueOf(StringUtils.lowerCase(line.getOptionValue("databaseType")));
            }

            log.info(toString());
            List<String> realFiles = new ArrayList<>();
            // Without a comma, dataFile is either a directory or a single file; a directory
            // contributes every entry name returned by File.list, joined to its absolute path.
            // With commas, each piece is used as a path exactly as written, with no directory
            // expansion.
            if (!dataFile.contains(",")) {
                File f = new File(dataFile);
                if (f.isDirectory()) {
                    String[] files = f.list();
                    buildFilesToImport(realFiles, f, files);
                    // buildFilesToImport has already thrown if list returned null, so files is
                    // non-null by the time this logs.
                    log.info("begin to load {} files, {}", files.length, realFiles);
                } else {
                    realFiles.add(dataFile);
                    log.info("begin to load single file {}", dataFile);
                }
            } else {
                String[] files = dataFile.split(",");
                Preconditions.checkArgument(files != null && files.length > 0);
                Collections.addAll(realFiles, files);
                log.info("begin to load {} files, {}", files.length, realFiles);
            }

            // parse special line separator
            if (lineSeparator.startsWith("hex")) {
                // The text after the hex prefix goes to Util.hexStringToByteArray, and the
                // resulting bytes become a String in the platform default charset. That String is
                // then used as a regular expression, like any other separator.
                byte[] sep = Util.hexStringToByteArray(lineSeparator.substring(3));
                lineSeparator = new String(sep);
                log.info("use line separator " + Arrays.toString(lineSeparator.getBytes()));
            }

            // parse special delimiter
            if (delimiter.startsWith("hex")) {
                byte[] sep = Util.hexStringToByteArray(delimiter.substring(3));
                delimiter = new String(sep);
                log.info("use delimiter " + Arrays.toString(delimiter.getBytes()));
            }

            ConnectionInfo connectionInfo = new ConnectionInfo();
            connectionInfo.setIp(ip);
            connectionInfo.setPort(port);
            connectionInfo.setUsername(username);
            connectionInfo.setPassword(password);
            connectionInfo.setConnectionPoolSize(connectionPoolSize);
            connectionInfo.setDatabaseName(databaseName);
            connectionInfo.setUrlParam(connectionUrlParam);
            connectionInfo.setDatabaseType(databaseType);
            DataSource dataSource = DataSourceFactory.createDatasource(connectionInfo);
            log.info("create db connection done");

            // Each Pair holds a column name and whether that column's values are written inside
            // single quotes; the DDL comes either from the live table or from createTableFile.
            List<Pair<String, Boolean>> columnNameAndQuotes;
            if (StringUtils.isEmpty(createTableFile)) {
                String createTableSql = getCreateTableSql(dataSource, tableName);
                // getCreateTableSql returns null when SHOW CREATE TABLE yields no row.
                Preconditions.checkNotNull(createTableSql, "table not exists");
                columnNameAndQuotes = TableColumnQuoteParser.parseSql(createTableSql, tableName);
            } else {
                columnNameAndQuotes = TableColumnQuoteParser.parseColumnQuotes(createTableFile, tableName);
            }
            if (CollectionUtils.isEmpty(columnNameAndQuotes)) {
                throw new RuntimeException("failed to parse quotes");
            }
            // The two arrays are parallel and in DDL order. execute expects each line's fields in
            // that same order, which also decides the column mapping when insertWithColumnNames is
            // false.
            boolean[] columnQuotes = new boolean[columnNameAndQuotes.size()];
            String[] columnNames = new String[columnNameAndQuotes.size()];
            int i = 0;
            for (Pair<String, Boolean> columnNameAndQuote : columnNameAndQuotes) {
                columnQuotes[i] = columnNameAndQuote.getObject2();
                columnNames[i] = columnNameAndQuote.getObject1();
                i += 1;
            }
            String insertPrefix;
            // Example: table t with columns id and name gives "insert into t(id,name) VALUES", and
            // execute appends the row tuples right after VALUES.
            if (insertWithColumnNames) {
                String columnParentheses = StringUtils.join(columnNames, ",");
                insertPrefix = "insert into " + tableName + "(" + columnParentheses + ") VALUES";
            } else {
                insertPrefix = "insert into " + tableName + " VALUES";
            }

            // Example: 10 files with a limit of 4 form groups of 4, 4 and 2. Each doRun returns
            // only after its inserts finish, so the groups run one after another.
            if (realFiles.size() > maxConcurrentNumOfFilesToImport) {
                log.info("data dir files exceed max num of files to import in a single run, so partition");
                List<List<String>> partitionFiles = Lists.partition(realFiles, maxConcurrentNumOfFilesToImport);
                for (int j = 0; j < partitionFiles.size(); j++) {
                    log.info("execute batch #{}", j);
                    List<String> batchFiles = partitionFiles.get(j);
                    doRun(dataSource, batchFiles, columnQuotes, columnNames, insertPrefix);
                    log.info("execute batch done #{}", j);
                }
            } else {
                doRun(dataSource, realFiles, columnQuotes, columnNames, insertPrefix);
            }
            log.info("all import finished {}", ERROR_OCCURRED ? "with ERROR!" : "successfully!");
        } catch (IllegalArgumentException ex) {
            log.error(ex.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred: " + ex.getMessage(), ex);
        } finally {
            // Runs on success and on every logged failure, including a missing argument, so the
            // finish file appears either way.
            if (StringUtils.isNotEmpty(createEmptyFinishFilePath)) {
                try {
                    new File(createEmptyFinishFilePath).createNewFile();
                } catch (Exception ex) {
                    log.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Each call builds its own semaphore and thread pool. It returns only after every producer has
     * read its file and every submitted statement has finished, so the next group starts with
     * nothing carried over except the static flags.
     */
    private void doRun(
            DataSource dataSource,
            List<String> files,
            boolean[] columnQuotes,
            String[] columnNames,
            String insertPrefix
    ) throws Exception {
        // internal check
        Preconditions.checkArgument(columnQuotes.length == columnNames.length);

        long start = System.currentTimeMillis();
        // 滑动窗口=windowSize
        Semaphore semaphore = new Semaphore(windowSize, true);
        // All producers share the one semaphore, and fairness grants permits to waiting producers
        // in arrival order. The pool starts with concurrency core threads, and statements beyond
        // those wait in the unbounded LinkedBlockingQueue.
        ExecutorService consumer = new ThreadPoolExecutor(
                concurrency,
                (512 + concurrency) * 2,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new SimpleThreadFactory("consumer-")
        );
        List<Thread> list = Lists.newArrayList();
        int i = 0;
        // Each file gets its own unpooled thread, so a group of N files is read N at a time;
        // maxConcurrentNumOfFilesToImport is what caps N.
        for (final String file : files) {
            Thread th = new Thread(() -> execute(
                    dataSource,
                    file,
                    tableName,
                    columnQuotes,
                    columnNames,
                    batchSize,
                    lineSeparator,
                    delimiter,
                    encoding,
                    nullAsQuotes,
                    insertPrefix,
                    skipHeader,
                    skipLineNum,
                    escapeSlashAndSingleQuote,
                    consumer,
                    semaphore));
            // Example name: producer-/data/a.txt-0, with the counter running across this call's
            // files.
            th.setName("producer-" + file + "-" + (i++));
            th.start();
            list.add(th);
        }

        // Joining the producers first means no further tasks can be submitted, so shutdown cannot
        // reject a late batch. awaitTermination is then retried every 30 seconds until the queued
        // statements drain.
        for (Thread t : list) {
            t.join();
        }
        consumer.shutdown();
        while (!consumer.awaitTermination(30000L, TimeUnit.MILLISECONDS)) {
            // inserts still running
        }

        log.info("===> import done, table: {}, file: {}, elapsed {}ms", tableName, files, System.currentTimeMillis() - start);
    }

    /**
     * Producer for one file. It skips the header and skipLineNum lines, then takes one semaphore
     * permit per statement, groups up to batchSize lines into it and submits it to the pool. A bad
     * line ends this file's read and sets ERROR_OCCURRED but not STOP, so other files keep
     * loading; insert failures set STOP unless ignoreErrors is set.
     */
    private void execute(final DataSource dataSource,
                         final String file,
                         String tableName,
                         boolean[] columnQuotes,
                         String[] columnNames,
                         int batchSize,
                         String lineSeparator,
                         String delimiter,
                         String encoding,
                         boolean nullAsQuotes,
                         String insertPrefix,
                         boolean skipHeader,
                         int skipLineNum,
                         boolean escapeSlashAndSingleQuote,
                         ExecutorService executorService,
                         final Semaphore semaphore) {
        // Declared outside the try so the catch blocks can log the line that was being processed
        // when the failure happened.
        String line = null;
        long rowCount = 0;
        Scanner scanner = null;
        try {
            long start = System.currentTimeMillis();
            // Reads through a 1 MiB buffer and decodes the bytes with the charset named by
            // encoding.
            scanner = new Scanner(new BufferedInputStream(new FileInputStream(new File(file)), 1024 * 1024), encoding);
            scanner.useDelimiter(lineSeparator);
            try {
                if (skipHeader) {
                    scanner.next(); // skip header line
                }
                int skippedLines = 0;
                while (skippedLines < skipLineNum) { // skip specific number of lines
                    scanner.next();
                    skippedLines++;
                }
                // Reading the first data line here means a file with nothing past the skipped
                // lines ends through NoSuchElementException, with a warning and no error flag; the
                // finally block still closes the scanner.
                line = scanner.next();
            } catch (NoSuchElementException ex) {
                log.warn("empty file or cannot skip specific line number {}", file);
                return;
            }

            int insertPrefixLength = insertPrefix.length();
            StringBuilder sb = sbThlocal.get();
            // The prefix is written only once, and each batch below truncates the builder back to
            // its length.
            sb.append(insertPrefix);
            while (line != null) {
                // The permit is taken before the batch is built; the task returns it after
                // execution, or the code below returns it when a batch ends up empty.
                semaphore.acquire();
                // With STOP set, the loop ends without building or submitting anything, while
                // statements already queued still run.
                if (STOP) {
                    line = null;
                    continue;
                }
                long j = 0;
                sb.delete(insertPrefixLength, sb.length());
                while (j < batchSize && line != null) {
                    String[] values = line.split(delimiter, -1);
                    if (values.length == 1 && columnQuotes.length > 1) {
                        // a line without the delimiter, such as a blank one, is skipped
                        line = scanner.hasNext() ? scanner.next() : null;
                        continue;
                    } else if (values.length > columnQuotes.length) {
                        log.error("Error line. values length is " + values.length + " line is " + line);
                        throw new RuntimeException("parse line failed");
                    }
                    if (j > 0) {
                        sb.append(',');
                    }
                    sb.append('(');
                    for (int i = 0; i < columnQuotes.length; i++) {
                        if (values[i] == null || values[i].isEmpty() || "null".equals(values[i]) || "NULL".equals(values[i])) {
                            sb.append(nullAsQuotes ? "''" : "null");
                        } else {
                            if (columnQuotes[i]) {
                                String escapedString = escapeSlashAndSingleQuote ? StringUtils.replaceEach(values[i], SEARCH_LIST, REPLACEMENT_LIST) : values[i];
                                sb.append("'").append(escapedString).append("'");
                            } else {
                                sb.append(values[i]);
                            }
                        }
                        if (i < columnQuotes.length - 1) {
                            sb.append(',');
                        }
                    }
                    sb.append(')');

                    // Counts rows built for this file; skipped single-field lines are not counted.
                    rowCount++;
                    j++;
                    if (scanner.hasNext()) {
                        line = scanner.next();
                    } else {
                        line = null;
                    }
                }
                if (j == 0) {
                    // only skipped lines were left
                    semaphore.release();
                    continue;
                }
                // The statement is copied out of the reused builder, and rowCount is copied
                // because the anonymous class can only capture an effectively final value.
                // currRowCount is the row count through this batch's last row, and the error log
                // reports it as LINE.
                String sql = sb.toString();
                long currRowCount = rowCount;
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With disableInsertOnlyPrintSql set, the statement goes to standard
                            // output instead of the database, and the permit is still released.
                            if (disableInsertOnlyPrintSql) {
                                System.out.println(sql);
                            } else {
                                // Each statement borrows a connection from the DataSource and
                                // closes it through try-with-resources once it has executed.
                                try (Connection conn = dataSource.getConnection()) {
                                    Statement stmt = conn.createStatement();
                                    stmt.execute(sql);
                                }
                            }
                        } catch (Throwable ex) {
                            handleMySqlExecuteException(ex, sql, currRowCount);
                        } finally {
                            // Released whatever the outcome, so a failing insert never shrinks the
                            // window and stalls the producers.
                            semaphore.release();
                        }
                    }

                    // Logs at most failureSqlPrintLengthLimit chars of the statement (for example
                    // the first 1000 of a 5000-char one), with the file and LINE count, and adds
                    // the stack trace only when printErrorStackTrace is set. It then always sets
                    // ERROR_OCCURRED, sets STOP unless ignoreErrors is set, and rethrows the error
                    // wrapped.
                    private void handleMySqlExecuteException(Throwable ex, String sql, long currRowCount) {
                        if (printErrorSql) {
                            if (printErrorStackTrace) {
                                if (sql.length() > failureSqlPrintLengthLimit) {
                                    log.error("ERROR:{}, FILE:{}, LINE:{}\n{}", ex.getMessage(), file, currRowCount, sql.substring(0, failureSqlPrintLengthLimit), ex);
                                } else {
                                    log.error("ERROR:{}, FILE:{}, LINE:{}\n{}", ex.getMessage(), file, currRowCount, sql, ex);
                                }
                            } else {
                                if (sql.length() > failureSqlPrintLengthLimit) {
                                    log.error("ERROR:{}, FILE:{}, LINE:{}\n{}", ex.getMessage(), file, currRowCount, sql.substring(0, failureSqlPrintLengthLimit));
                                } else {
                                    log.error("ERROR:{}, FILE:{}, LINE:{}\n{}", ex.getMessage(), file, currRowCount, sql);
                                }
                            }
                        }
                        ERROR_OCCURRED = true;
                        if (!ignoreErrors) {
                            STOP = true;
                        }
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                });
            }
            log.info("read " + file + " " + rowCount + " lines finished using " + (System.currentTimeMillis() - start) + "ms");
            if (printRowCount) {
                // count once the inserts submitted so far have run, this file's among them
                ThreadPoolExecutor consumer = (ThreadPoolExecutor) executorService;
                // The completed and total task counts cover the whole pool, so this also waits for
                // statements submitted by other files' producers.
                while (consumer.getCompletedTaskCount() < consumer.getTaskCount()) {
                    Thread.sleep(10);
                }
                // The logged count is for the whole table, while rowCount is what this file added.
                printRowCount(rowCount, dataSource, file, tableName);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ERROR_OCCURRED = true;
            prettyPrintFailedLine(line, delimiter, columnQuotes.length);
            log.error("bad line found and stop import! " + ex.getMessage() +
                    ", file = " + file + ", rowCount = " + rowCount + ", current row = " + line, ex);
        } catch (Throwable ex) {
            ERROR_OCCURRED = true;
            log.error("bad line found and stop import! " + ex.getMessage() +
                    ", file = " + file + ", rowCount = " + rowCount + ", current row = " + line, ex);
        } finally {
            // Closing the scanner also closes the underlying file stream.
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    private void prettyPrintFailedLine(String line, String delimiter, int expectedFieldNum) {
        String[] values = line.split(delimiter, -1);
        StringBuilder str = new StringBuilder();
        str.append("\n");
        str.append("Expected field number:").append(expectedFieldNum).append(", actual field number:").append(values.length).append("\n");
        for (int i = 0; i < values.length; i++) {
            str.append(i).append("=>").append(values[i]).append("\n");
        }
        log.error(str.toString());
    }

    /**
     * Runs SELECT count(*) on its own connection and logs each returned row, which for count(*) is
     * a single one.
     */
    private static void printRowCount(long currentRowCount, DataSource dataSource, String file, String tableName) throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
            PreparedStatement stmt = conn.prepareStatement("select count(*) from " + tableName);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long rowNum = rs.getLong(1);
                log.info("{} row count={}, file={} add {} rows", tableName, rowNum, file, currentRowCount);
            }
        }
    }

    /**
     * File.list returns null when the path cannot be listed, and that case throws here; an empty
     * directory gives an empty list and no error.
     */
    private void buildFilesToImport(List<String> realFiles, File f, String[] files) {
        if (files == null) {
            throw new RuntimeException(dataFile + " is empty");
        } else {
            for (String file : files) {
                realFiles.add(f.getAbsolutePath() + File.separator + file);
            }
        }
    }

    /**
     * Wraps the usage text at 120 columns; the true argument also prints an automatically
     * generated usage line.
     */
    private void showHelp(Options options) {
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(120);
        hf.printHelp("java -jar " + JAR_NAME, options, true);
    }

    /**
     * Never returns normally, which is what lets runMain's required-option branches stop at the
     * call.
     */
    private void missArgument(Options options, String argument) {
        showHelp(options);
        throw new IllegalArgumentException("please input " + argument);
    }

    /**
     * Returns the second column of the first row, which for MySQL's SHOW CREATE TABLE is the DDL,
     * or null when no row comes back. An SQLException is logged and rethrown to runMain's general
     * handler.
     */
    private String getCreateTableSql(DataSource dataSource, String tableName) throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
            PreparedStatement stmt = conn.prepareStatement("show create table " + tableName);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String createTableSql = rs.getString(2);
                log.info(createTableSql);
                return createTableSql;
            }
        } catch (SQLException ex) {
            log.error("cannot find table in database");
            throw ex;
        }
        return null;
    }

    /**
     * The password is shown as ***, so the option dump that runMain logs never includes it;
     * databaseType is not part of the output.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ImportTool{");
        sb.append("ip='").append(ip).append('\'');
        sb.append(", port='").append(port).append('\'');
        sb.append(", databaseName='").append(databaseName).append('\'');
        sb.append(", username='").append(username).append('\'');
        sb.append(", password='").append("***").append('\'');
        sb.append(", connectionPoolSize=").append(connectionPoolSize);
        sb.append(", tableName='").append(tableName).append('\'');
        sb.append(", concurrency=").append(concurrency);
        sb.append(", dataFile='").append(dataFile).append('\'');
        sb.append(", createTableFile='").append(createTableFile).append('\'');
        sb.append(", batchSize=").append(batchSize);
        sb.append(", lineSeparator='").append(lineSeparator).append('\'');
        sb.append(", delimiter='").append(delimiter).append('\'');
        sb.append(", encoding='").append(encoding).append('\'');
        sb.append(", nullAsQuotes=").append(nullAsQuotes);
        sb.append(", windowSize=").append(windowSize);
        sb.append(", maxConcurrentNumOfFilesToImport=").append(maxConcurrentNumOfFilesToImport);
        sb.append(", insertWithColumnNames=").append(insertWithColumnNames);
        sb.append(", printRowCount=").append(printRowCount);
        sb.append(", createEmptyFinishFilePath='").append(createEmptyFinishFilePath).append('\'');
        sb.append(", failureSqlPrintLengthLimit=").append(failureSqlPrintLengthLimit);
        sb.append(", connectionUrlParam='").append(connectionUrlParam).append('\'');
        sb.append(", skipHeader=").append(skipHeader);
        sb.append(", disableInsertOnlyPrintSql=").append(disableInsertOnlyPrintSql);
        sb.append(", skipLineNum=").append(skipLineNum);
        sb.append(", encryptPassword=").append(encryptPassword);
        sb.append(", escapeSlashAndSingleQuote=").append(escapeSlashAndSingleQuote);
        sb.append(", ignoreErrors=").append(ignoreErrors);
        sb.append(", printErrorSql=").append(printErrorSql);
        sb.append(", printErrorStackTrace=").append(printErrorStackTrace);
        sb.append('}');
        return sb.toString();
    }
}
