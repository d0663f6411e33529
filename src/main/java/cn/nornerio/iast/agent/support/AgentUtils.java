/*
 * Static helpers for string checks, for reading and writing system properties inside privileged
 * actions, and for turning a stack trace into text.
 */
package cn.nornerio.iast.agent.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * 基本工具类
 *
 */
public final class AgentUtils {

    /**
     * The literal text "null" counts as blank, but a whitespace-only string such as " " does not.
     */
    public static boolean isBlank(String str) {
        return (str == null || "".equals(str) || "null".equals(str));
    }

    /**
     * 参数校验
     *
     * @param value
     */
    public static boolean isValid(String value) {
        // Stricter than isBlank: it also rejects anything that starts with "null", such as
        // "nullable", or that contains "UNDEFINED" anywhere.
        if (value == null || "".equals(value) || "null".equals(value) || value.startsWith("null")
                || value.contains("UNDEFINED")) {
            return false;
        }
        return true;
    }

    public static String getSystemProperty(final String key) {
        String value = null;
        try {
            // Runs under the agent's own permissions when a security manager is present. A denied
            // read returns null, just like a property that is not set.
            value = (String) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public final Object run() {
                    return System.getProperty(key);
                }
            });
        } catch (AccessControlException e) {
            value = null;
        }
        return value;
    }

    /**
     * Returns the previous value, which is null both when there was none and when the write was
     * denied.
     */
    public static String setSystemProperty(final String key, final String value) {
        String oldValue = null;
        try {
            oldValue = (String) AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public final Object run() {
                    return System.setProperty(key, value);
                }
            });
        } catch (AccessControlException e) {
            oldValue = null;
        }
        return oldValue;
    }

    /**
     * Null input gives null, while a failure during printing gives an empty string rather than a
     * partial trace.
     */
    public static String stackTraceToString(Throwable t) {
        if (t == null) {
            return null;
        }
        StringBuilder str = new StringBuilder();
        try {
            // 记录原始错误日志
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.close();
            str.append(sw.toString());
        } catch (Exception ex) {
            // 忽略
        }
        return str.toString();
    }
}
