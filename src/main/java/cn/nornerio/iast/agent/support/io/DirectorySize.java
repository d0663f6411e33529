package cn.nornerio.iast.agent.support.io;

import cn.nornerio.iast.thirdparty.org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * 目录大小
 */
public final class DirectorySize {

    public static long sizeOfDirectory(File directory) {
        return FileUtils.sizeOfDirectory(directory);
    }
}
