/*
 * Opens an engine jar from a file and can later close it and remove the file from disk.
 */
package cn.nornerio.iast.agent.engine;

import cn.nornerio.iast.agent.support.SafeFiles;
import cn.nornerio.iast.agent.support.VulLogger;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public final class EngineJar extends EngineBase {

    public EngineJar(File file) throws IOException {
        super();
        this.setJarFile(new JarFile(file));
    }

    public final boolean delete() {
        // The path is read before closing, and the jar is closed before deleting so no open handle
        // is left on the file; a failed close is only logged and deletion still goes ahead.
        File file = new File(this.getJarFile().getName());
        try {
            this.getJarFile().close();
        }catch (IOException e) {
            VulLogger.info(e.getMessage());
        }
        return SafeFiles.deleteFile(file);
    }

}
