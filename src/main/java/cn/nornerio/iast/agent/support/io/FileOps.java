package cn.nornerio.iast.agent.support.io;

import cn.nornerio.iast.thirdparty.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 文件操作
 */
public final class FileOps {

    public static void cleanDirectory(File directory) throws IOException {
        FileUtils.cleanDirectory(directory);
    }

    public static void forceDelete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }
}
