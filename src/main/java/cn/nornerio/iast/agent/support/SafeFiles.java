/*
 * Wraps directory creation, directory clearing and file deletion in privileged actions and reports
 * each outcome as a boolean instead of throwing. Inside each action the result travels back as the
 * string "true" or "false" and is converted with Boolean.valueOf. Any exception escaping the
 * action is caught outside it and gives false.
 */
package cn.nornerio.iast.agent.support;

import cn.nornerio.iast.thirdparty.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * 安全权限工具类
 *
 */
public final class SafeFiles {
    /**
     * 判断文件/目录是否存在，不存在则创建
     *
     * @param dir
     */
    public static boolean ensureExists(String dir) {
        // The result is a fresh exists() check, so it is true whenever something exists at the
        // path, even a regular file, and creation errors are simply ignored.
        File file = new File(dir);
        try {
            if (!file.exists()) {
                createDirectory(file);
            }
        } catch (Exception e) {
            // ignore
        }
        return file.exists();
    }

    /**
     * mkdirs also creates missing parent directories. Success is judged by existence afterwards,
     * not by mkdirs' own result, so a directory that already exists counts as true.
     */
    private static boolean createDirectory(final File file) {
        try {
            Object obj = AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public final Object run() {
                    file.mkdirs();
                    if (file.exists()) {
                        return Boolean.TRUE.toString();
                    }
                    return Boolean.FALSE.toString();
                }
            });
            return Boolean.valueOf((String) obj);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 清空目录
     *
     * @param dir
     */
    public static boolean cleanDirectory(final File dir) {
        // Deletes everything inside dir but keeps dir itself. An IOException is logged and gives
        // false, and other exceptions reach the outer catch and also give false.
        try {
            Object obj = AccessController.doPrivileged(new PrivilegedAction() {
                private String cleanAndReport() {
                    try {
                        FileUtils.cleanDirectory(dir);
                    } catch (IOException ex) {
                        VulLogger.info(ex.getMessage());
                        return Boolean.FALSE.toString();
                    }
                    return Boolean.TRUE.toString();
                }

                @Override
                public final Object run() {
                    return cleanAndReport();
                }
            });
            return Boolean.valueOf((String) obj);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 删除文件
     *
     * @param file
     */
    public static boolean deleteFile(final File file) {
        // forceDelete removes a single file or a whole directory tree, and a failure is logged and
        // reported as false.
        try {
            Object obj = AccessController.doPrivileged(new PrivilegedAction() {
                private String deleteAndReport() {
                    try {
                        FileUtils.forceDelete(file);
                    } catch (IOException ex) {
                        VulLogger.info(ex.getMessage());
                        return Boolean.FALSE.toString();
                    }
                    return Boolean.TRUE.toString();
                }

                @Override
                public final Object run() {
                    return deleteAndReport();
                }
            });
            return Boolean.valueOf((String) obj);
        } catch (Exception e) {
            return false;
        }
    }
}
