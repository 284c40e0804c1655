package com.tencent.tsf.sleuth.instrument.jdbc.util;

import com.tencent.tsf.sleuth.instrument.jdbc.exception.InvalidParameterException;
import com.tencent.tsf.sleuth.instrument.jdbc.exception.UnsupportedOperationException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcUtils {

    /**
     * jdbc:&lt;schema&gt;://&lt;host&gt;[:&lt;port&gt;][,&lt;more hosts&gt;][/&lt;dbName&gt;][?&lt;properties&gt;], for example
     * "jdbc:mysql://db1:3306/orders?useSSL=false". Only the first host is read.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("jdbc:(\\w+)://([^/:,?;]+)(?::(\\d+))?[^/?;]*(?:/([^?;]*))?.*");

    private static final String MYSQL_DEFAULT_PORT = "3306";

    private JdbcUtils() {
    }

    /**
     * Reads the keys schema, host, port and dbName ("" when the URL names no database) from a JDBC
     * URL. A URL of another form, or without a port for a database other than MySQL, is not
     * supported.
     */
    public static Map<String, Object> UrlParser(String url) {
        if (url == null || url.isEmpty()) {
            throw new InvalidParameterException("jdbc url is empty");
        }
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("jdbc url " + url);
        }
        String schema = matcher.group(1);
        String port = matcher.group(3);
        if (port == null) {
            if (!"mysql".equals(schema)) {
                throw new UnsupportedOperationException("jdbc url without port " + url);
            }
            port = MYSQL_DEFAULT_PORT;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("schema", schema);
        result.put("host", matcher.group(2));
        result.put("port", port);
        result.put("dbName", matcher.group(4) == null ? "" : matcher.group(4));
        return result;
    }
}
