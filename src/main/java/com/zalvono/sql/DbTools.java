/*
 * Splits a SQL script into statements. It scans the text one character at a time, tracks whether
 * it is inside a single-quoted string, and cuts at each semicolon found outside quotes. For
 * example, "INSERT INTO t VALUES ('a;b'); SELECT 1;" gives "INSERT INTO t VALUES ('a;b');" and
 * "SELECT 1;". Text after the last unquoted semicolon is not returned.
 */
package com.zalvono.sql;

import java.util.ArrayList;
import java.util.List;

public class DbTools {

    /**
     * Splits SQL text into statements on semicolons outside of quoted strings.
     *
     * @param string The SQL to parse
     * @return statements list
     */
    public static List<String> sqlStatementParser(String string) {
        ArrayList<String> sqlStatements = new ArrayList<>();
        int strLen = string.length();
        boolean skipSemiColon = false;
        int lastSemiColonIndex = 0;

        char c;
        for (int i = 0; i < strLen; i++) {
            c = string.charAt(i);

            if (!skipSemiColon && c == '\'') {
                skipSemiColon = true;
            } else if ((c == '\'' || c == '\\') && i < strLen - 1 && string.charAt(i + 1) == '\'') {
                i++;
            } else if (c == '\'' && i < strLen - 1 && string.charAt(i + 1) != '\'') {
                skipSemiColon = false;

            } else if (c == ';' && !skipSemiColon) {
                // Each statement keeps its semicolon and is trimmed of the whitespace between
                // statements.
                String sqlStatement = string.substring(lastSemiColonIndex, i + 1).trim();
                lastSemiColonIndex = i + 1;
                sqlStatements.add(sqlStatement);
            }
        }

        return sqlStatements;
    }

}
