/*
 * Finds the CREATE TABLE statement for one table in a DDL file and reports, in column order,
 * whether each column's values need quotes. parseColumnQuotes joins the file's lines, splits the
 * text on semicolons and passes each piece to parseSql. parseSql rewrites syntax the JSqlParser
 * grammar rejects, checks that the statement names the wanted table, and hands it to
 * doParseColumnQuotes. That method parses the statement and classifies each column by its type
 * name.
 */
package com.alibaba.cloud.analyticdb.tool;

import com.alibaba.druid.util.StringUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableColumnQuoteParser {

    private static final Logger log = LoggerFactory.getLogger(TableColumnQuoteParser.class);

    /**
     * parse type of column, string/time column need to be quoted
     * integer, float column do not need quote
     */
    public static List<Pair<String, Boolean>> parseColumnQuotes(String createTableFile, String tableName){
        try {
            // A read failure is logged and rethrown unchecked, so callers never get a partial
            // result from an unreadable file.
            List<String> content = Files.readLines(new File(createTableFile), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder(1024 * 4);
            for (String s : content) {
                // Lines are joined with no separator, so text on both sides of a line break runs
                // together, e.g. "CREATE TABLE t" followed by "(id int" becomes "CREATE TABLE t(id
                // int".
                sb.append(s);
            }
            String[] sqls = sb.toString().split(";");
            // The first piece for which parseSql returns a non-null list wins, and later
            // statements are never examined.
            for (String sql : sqls) {
                if (StringUtils.isEmpty(sql)) {
                    // Empty pieces appear, for example, after the file's final semicolon.
                    continue;
                }

                List<Pair<String, Boolean>> result = parseSql(sql, tableName);
                if (result != null) {
                    return result;
                }
            }
        } catch (IOException e) {
            log.error("cannot read file {}", createTableFile);
            throw new RuntimeException(e);
        }

        // Reached only when no statement matched, so this method either returns a list or throws,
        // and never returns null.
        log.error("create table sql not found in file, please make sure table name is correct (check case and delete if not exists) " + tableName);
        throw new RuntimeException("table parse failed! " + tableName);
    }

    public static List<Pair<String, Boolean>> parseSql(String sql, String tableName) {
        sql = sql.trim();
        // Only the all-lower and all-upper spellings are removed, and only when followed by a
        // space.
        sql = sql.replace("if not exists ", "");
        sql = sql.replace("IF NOT EXISTS ", "");
        // The lines are already joined into one string, so this drops everything from the first
        // PARTITION BY to the end of the statement.
        sql = sql.replaceFirst("PARTITION BY.*", "");

        // the parser does not support 'CLUSTERED KEY /CLUSTERING KEY' syntax.
        // use key instead of clustered key
        sql = sql.replaceFirst("clustered key", "key");
        // Each casing is replaced only at its first occurrence.
        sql = sql.replaceFirst("clustering key", "key");
        sql = sql.replaceFirst("CLUSTERED KEY", "KEY");
        sql = sql.replaceFirst("CLUSTERING KEY", "KEY");

        // the parser does not support sort order(asc/desc)
        sql = sql.replaceAll(" ASC\\b", " ");
        sql = sql.replaceAll(" DESC\\b", " ");

        // "Create Table `" is 14 characters, so for table "orders" the header needs at least 20
        // characters, and anything shorter cannot match.
        int prefixLength = "Create Table `".length() + tableName.length();
        if (sql.length() < prefixLength) {
            return null;
        }
        // Both the header and the name are upper-cased, so "create table `orders` (" gives "CREATE
        // TABLE `ORDERS" and matches case-insensitively.
        String upperCasePrefixSql = sql.substring(0, prefixLength).toUpperCase();
        String upperCaseTableName = tableName.toUpperCase();
        if (!(upperCasePrefixSql.startsWith("CREATE TABLE `" + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("CREATE TABLE " + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("CREATE TABLE  " + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("Create Table " + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("Create Table `" + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("Create Table  `" + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("create table " + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("create table  " + upperCaseTableName) ||
                upperCasePrefixSql.startsWith("create table `" + upperCaseTableName))) {
            return null;
        }
        // the name must end there: table "orders" does not match "orders_history"
        int nameEnd = sql.toUpperCase().indexOf(upperCaseTableName, "CREATE TABLE".length()) + tableName.length();
        if (nameEnd < sql.length() && (Character.isLetterOrDigit(sql.charAt(nameEnd)) || sql.charAt(nameEnd) == '_')) {
            return null;
        }

        return doParseColumnQuotes(sql);

    }

    public static List<Pair<String, Boolean>> doParseColumnQuotes(String createTableSql) {
        CreateTable stmt = null;
        try {
            // Parse errors surface as an unchecked RuntimeException wrapping the JSqlParser
            // exception.
            stmt = (CreateTable) CCJSqlParserUtil.parse(createTableSql);
            List<ColumnDefinition> definitions = stmt.getColumnDefinitions();
            List<Pair<String, Boolean>> result = new ArrayList<>(definitions.size());
            for (ColumnDefinition columnDefinition : definitions) {
                if (log.isDebugEnabled()) {
                    log.info(columnDefinition.getColDataType().getDataType() + " "+ columnDefinition.toString());
                }
                // Auto-increment columns, marked in all-upper or all-lower case, are left out, so
                // the list can be shorter than the table's column count.
                if (columnDefinition.getColumnSpecStrings() != null &&
                        (columnDefinition.getColumnSpecStrings().contains("AUTO_INCREMENT")
                                || columnDefinition.getColumnSpecStrings().contains("auto_increment"))) {
                    continue;
                }
                String dataType = columnDefinition.getColDataType().getDataType();
                // contains catches prefixed forms such as varchar, mediumtext, varbinary and
                // longblob, and startsWith("time") also covers timestamp, while types such as
                // bigint or double fall to false.
                dataType = dataType.toLowerCase();
                // Match on the lower-cased type: char, varchar(32), tinytext, time, datetime, enum and
                // json are quoted, while int and decimal are not.
                if (dataType.contains("char") ||
                        dataType.startsWith("date") ||
                        dataType.startsWith("datetime") ||
                        dataType.contains("text") ||
                        dataType.startsWith("time") ||
                        dataType.startsWith("enum") ||
                        dataType.startsWith("set") ||
                        dataType.startsWith("json") ||
                        dataType.contains("binary") ||
                        dataType.contains("blob")) {
                    // is string/time column, need to be quoted
                    result.add(new Pair<>(columnDefinition.getColumnName(), true));
                } else {
                    // no need to be quoted
                    result.add(new Pair<>(columnDefinition.getColumnName(), false));
                }
            }

            // Entries follow the column order of the CREATE TABLE text.
            return result;
        } catch (JSQLParserException e) {
            throw new RuntimeException(e);
        }
    }

}
