/*
 * Closes a resource, returning rather than throwing its IOException; null means the close
 * succeeded.
 */
package cn.nornerio.iast.agent.support;

import java.io.Closeable;
import java.io.IOException;

/**
 * 资源关闭工具
 *
 */
public final class Closeables {

    public static IOException closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ex) {
            return ex;
        }
        return null;
    }
}
