/*
 * Fetches one engine jar of a given type and version from the server and writes it into the engine
 * directory, either inline through download() or on a thread through run(). The result is left in
 * package-visible fields that EngineManager reads after the call returns. Every failure becomes an
 * EngineException carrying a fixed message.
 */
package cn.nornerio.iast.agent.loader;

import cn.nornerio.iast.agent.AgentHome;
import cn.nornerio.iast.agent.engine.EngineJar;
import cn.nornerio.iast.agent.error.EngineException;
import cn.nornerio.iast.agent.http.AgentResponse;
import cn.nornerio.iast.agent.http.HttpSender;
import cn.nornerio.iast.agent.http.RequestData;
import cn.nornerio.iast.agent.http.Version;
import cn.nornerio.iast.agent.support.AgentConfig;
import cn.nornerio.iast.agent.support.JarPrefix;
import cn.nornerio.iast.agent.support.JarType;
import cn.nornerio.iast.agent.support.VulLogger;
import cn.nornerio.iast.thirdparty.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public final class EngineDownloader implements Runnable {

    private Version version;
    private JarType jarType;
    /**
     * Set only after downloadEngine returns without throwing; it stays false if the download
     * failed.
     */
    boolean complete;
    /**
     * May still be null when complete is true, for a null version or a failed server response.
     */
    EngineJar downloadedEngine;

    public EngineDownloader(Version version, JarType jarType) {
        this.version = version;
        this.jarType = jarType;
        this.downloadedEngine = null;
    }

    @Override
    public final void run() {
        try {
            this.download();
        }catch (EngineException e) {
            // The exception is printed and swallowed, so a thread caller can tell failure only
            // from complete staying false.
            e.printStackTrace();
        }
    }

    public final void download() throws EngineException{
        this.downloadedEngine = downloadEngine(this.version, this.jarType);
        this.complete = true;
    }

    @Override
    public final String toString() {
        return "DownloaderThread{" +
                "version=" + version +
                ", jarType=" + jarType +
                ", complete=" + complete +
                ", downloadedEngine=" + (downloadedEngine != null) +
                '}';
    }

    /**
     * Returns null without any request when the version is null. The URL is server.host joined
     * directly to "agent/engine/<type>/<version>", so the configured host is expected to end with
     * a slash.
     */
    private static EngineJar downloadEngine(Version version, JarType jarType) throws EngineException {
        if (version == null){
            VulLogger.info("null == version?"+(version == null ? "null" : version.value));
            return null;
        }
        EngineJar ret = null;
        try {
            HttpSender httpSender = new HttpSender();
            String typeStr = jarType.getType();
            RequestData request = new RequestData();
            request.url = AgentConfig.get("server.host") + "agent/engine/"+typeStr+"/"+version.value;
            request.method = "get";
            AgentResponse httpResponse = httpSender.execute(request);
            if (!httpResponse.isSuccess()) {
                VulLogger.info("the interface for downloading " + jarType + " jar package response is fail!");
                // A failed response also removes the local engines of this type before returning
                // null.
                AgentHome.cleanEngines(jarType);
                return null;
            }
            byte[] content = httpResponse.rawContent;
            if (content != null && content.length > 0) {
                File file = saveEngineFile(AgentHome.getEngineDir(), version, content, jarType);
                EngineJar engine = new EngineJar(file);
                engine.setVersion(version);
                ret = engine;
                VulLogger.info("download the latest version complete. Version Information: " + version.value);
            }else {
                throw new EngineException("get latest engine return package size is 0 byte!");
            }

        }catch (Throwable t) {
            throw new EngineException("download engine.jar fail!");
        }
        return ret;
    }

    private static File saveEngineFile(File dir, Version version, byte[] content, JarType jarType) throws EngineException {
        File file = null;
        FileOutputStream f = null;
        try {
            // The file name is the type's prefix, then the version, then ".jar", so
            // listInstalledEngines can find it by prefix.
            String engineName = JarPrefix.getPrefix(jarType)+version.value+".jar";
            VulLogger.info("+++++engineName is++++++++++"+engineName);
            file = new File(dir,engineName);
            f = new FileOutputStream(file);
            f.write(content);
            f.close();
        }catch (Throwable t) {
            try {
                VulLogger.info("+++++++create local engine fail++++++");
                // On a failed write, whatever was written is copied aside under a
                // ".jar.download.corrupt" name and the original removed; errors during this
                // cleanup are only logged.
                File brokenDownloadFile = new File(dir, "acme-iast-engine-" + version.value + ".jar.download.corrupt");
                FileUtils.copyFile(file,brokenDownloadFile);
                file.delete();
            }catch (Throwable e) {
                VulLogger.info(e.getMessage() + "," + Arrays.toString(e.getStackTrace()));
            }
            throw new EngineException("save engine to local error: "+file.getAbsolutePath());
        } finally {
            try {
                if (f != null)
                    f.close();
            } catch (Throwable e) {
                VulLogger.info(e.getMessage()+" close error");
            }
        }
        return file;
    }

}
