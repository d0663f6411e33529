/*
 * Picks the engine jar to load for a jar type: scans the engine directory, keeps only the first
 * installed jar, asks the server for the latest version, and downloads it when the local jar
 * differs or none exists. The old local jar is deleted only after a new one downloads; if the
 * download fails, the directory is rescanned and whatever local jar remains is used. The latest
 * server version is cached statically across calls. In debug mode a mock engine replaces all of
 * this.
 */
package cn.nornerio.iast.agent.loader;

import cn.nornerio.iast.agent.AgentHome;
import cn.nornerio.iast.agent.engine.EngineBase;
import cn.nornerio.iast.agent.engine.EngineJar;
import cn.nornerio.iast.agent.http.AgentResponse;
import cn.nornerio.iast.agent.http.HttpSender;
import cn.nornerio.iast.agent.http.RequestData;
import cn.nornerio.iast.agent.http.Version;
import cn.nornerio.iast.agent.support.AgentConfig;
import cn.nornerio.iast.agent.support.DebugConfig;
import cn.nornerio.iast.agent.support.JarPrefix;
import cn.nornerio.iast.agent.support.JarType;
import cn.nornerio.iast.agent.support.VulLogger;
import cn.nornerio.iast.thirdparty.org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class EngineManager {

    /**
     * Set the first time a download finds it null and the server answers; never reset, so later
     * downloads in the same JVM reuse it.
     */
    private static Version latestVersion;

    public static EngineBase loadEngine(JarType jarType) {
        if(DebugConfig.isDebugEnabled()) {
            EngineBase dev = DebugConfig.mockDevEngine();
            VulLogger.info("load engine: " + dev.getJarFile().getName());
            return dev;
        }

        EngineBase engine = null;
        try {
            // 1. look for an installed engine
            VulLogger.info("1.start call getLocalValidEngine");
            List<EngineBase> engines = listInstalledEngines(JarPrefix.getPrefix(jarType));
            VulLogger.info("1.1.installed engines size is " + engines.size());
            // From here on only index 0 is still on disk; the list still holds the deleted
            // entries, but only index 0 is ever read.
            deleteOldEngines(engines);
            // needLocalEngine queries the server each time, so the log line and the condition each
            // cost one request.
            VulLogger.info("1.2.need use local engine ?" + needLocalEngine(engines));
            if (needLocalEngine(engines)) {
                engine = getLocalEngine(engines);
                VulLogger.info("1.3.the local engine is " + (engine == null ? "null" : engine.getVersion().value));
            } else {
                VulLogger.info("1.4.no local engine");
            }
            // 获取最新版的探针，本地的探针在新探针下载成功后才删除，下载失败时继续使用
            if (engine == null) {
                EngineBase local = getLocalEngine(engines);
                if (local == null) {
                    // With no usable local jar, the directory for this type is cleared before
                    // downloading.
                    AgentHome.cleanEngines(jarType);
                }
                VulLogger.info("2.start download lastest engine.jar");
                engine = downloadLatestEngine(jarType);
                if (engine == null) {
                    // The rescan after a failed download finds the kept local jar, if there is
                    // one, so the agent falls back to it.
                    engine = getLocalEngine(listInstalledEngines(JarPrefix.getPrefix(jarType)));
                } else if (local != null && !local.equals(engine)) {
                    ((EngineJar) local).delete();
                }
            }
            VulLogger.info("Currently used engine version: " + (engine == null ? "null" : engine.getVersion().value));
        } catch (Exception e) {
            VulLogger.info(e.getMessage());
            return null;
        }
        return engine;
    }

    /**
     * True only when a local jar exists and the server version is unknown or equal to the local
     * one, so an unreachable server keeps the local engine. The local version is read again from
     * the jar's path name, not from getVersion().
     */
    private static boolean needLocalEngine(List<EngineBase> engines){
        EngineBase localEngine = getLocalEngine(engines);
        if(localEngine==null){
            return false;
        }
        String currentVersion = extractVersion(localEngine.getJarFile().getName());
        Version newVersion = fetchLatestVersion(); //请求最新版本
        VulLogger.info("current engine version: " + currentVersion + " and the latest version is " + (newVersion!=null?newVersion.value:" null"));
        //新版本还有取不到的情形，一般本地有就用本地的
        return newVersion == null || newVersion.value.equals(currentVersion);
    }

    private static EngineBase getLocalEngine(List<EngineBase> engines) {
        if (engines.isEmpty()) {
            return null;
        }
        // Relies on the list having been sorted by listInstalledEngines.
        return engines.get(0);
    }


    private static EngineJar downloadLatestEngine(JarType jarType) {
        EngineJar ret = null;
        try {
            // Each fetchLatestVersion call here is a separate server request.
            VulLogger.info("2.1.get lastest engine version is "+ (null == fetchLatestVersion()?"null":fetchLatestVersion()));
            if (latestVersion == null && null != fetchLatestVersion()) {
                VulLogger.info("2.1.1.get lastest engine version");
                latestVersion = fetchLatestVersion();
            }else {
                VulLogger.info("2.1.2.vulHunterServerVersion == null?"+(latestVersion == null?"null":latestVersion.value));
            }
            VulLogger.info("vulHunterServerVersion is " + latestVersion + ",jarType is " + jarType.name());
            // A null latestVersion makes the downloader return a null engine with complete set to
            // true.
            EngineDownloader downloader = new EngineDownloader(latestVersion, jarType);
            downloader.download();
            VulLogger.info("2.1.3.downloader toString is"+downloader.toString());
            VulLogger.info("+++++++++++end download++++++++++++++");
            // download() either sets complete or throws, so this branch runs whenever no exception
            // occurred, and ret may still be null.
            if (downloader.complete) {
                ret = downloader.downloadedEngine;
                VulLogger.info("2.2.the lastest jar is " + (downloader.downloadedEngine == null ? "null" : downloader.downloadedEngine.getJarFile().getName()));
                return ret;
            }
        } catch (Throwable t) {
            VulLogger.info(t.getMessage() + "," + Arrays.toString(t.getStackTrace()));
        }
        // Only reached after a caught throwable; ret is then null.
        VulLogger.info("2.2.download the latest engine failed and then use the current local version");
        return ret;
    }

    private static List<EngineBase> listInstalledEngines(String engineNamePrefix) {
        List<EngineBase> installedEngines = new ArrayList<EngineBase>();
        // The scan is recursive (true) and keeps only files with the "jar" extension.
        Iterator<File> fileIterator = FileUtils.iterateFiles(AgentHome.getEngineDir(),
                new String[]{"jar"}, true);

        while (fileIterator.hasNext()) {
            final File file = fileIterator.next();
            // Engine Jar 文件判断规则
            //start with prefix and end with ".jar"
            boolean isEngine = false;
            if (file != null) {
                String name = file.getName();
                // A readable regular file whose name has the type's prefix and ends with ".jar";
                // jars that fail to open are skipped by loadEngineFile.
                boolean isFile = file.exists() && file.canRead() && file.isFile();
                boolean nameMatched =
                        name.startsWith(engineNamePrefix) && name.endsWith(".jar");
                isEngine = isFile && nameMatched;
            }

            if (isEngine) {
                EngineJar engineJar = loadEngineFile(file);
                if (engineJar != null) {
                    installedEngines.add(engineJar);
                }
            }
        }
        // Sorted with EngineBase.compareTo, which decides which jar lands at index 0 and survives
        // deleteOldEngines.
        Collections.sort(installedEngines);
        return installedEngines;
    }

    /**
     * Create EngineJar object with engine jar file.
     *
     * @param file engine jar file
     * @return {@link cn.nornerio.iast.agent.engine.EngineJar}, or null if the jar cannot be opened
     */
    private static EngineJar loadEngineFile(File file) {
        EngineJar ret = null;
        try {
            EngineJar engine = new EngineJar(file);
            String name = file.getName();
            String version = extractVersion(name);
            engine.setVersion(new Version(version));
            ret = engine;
        } catch (Exception e) {
            VulLogger.info(e.getMessage());
        }
        return ret;
    }

    /**
     * This method will extract version information from jar file name:
     * the trimmed text between the first "-" and ".jar".
     *
     * @param name engine jar file name filter specified prefix and suffix
     * @return String format of version
     */
    private static String extractVersion(String name) {
        // For "abc-2.0.1.jar" this yields "2.0.1"; for "a-b-1.0.jar" it yields "b-1.0", since only
        // the first dash counts.
        return name.substring(name.indexOf("-") + 1, name.indexOf(".jar")).trim();
    }

    /**
     * Keeps the first engine and deletes the jar files of all the others.
     */
    private static void deleteOldEngines(List<EngineBase> engines) {
        if (engines != null && engines.size() > 1) {
            List<EngineBase> outofdate = engines.subList(1, engines.size());
            for (EngineBase out : outofdate) {
                ((EngineJar) out).delete();
            }
        }
    }

    /**
     * Returns null when the response is unsuccessful or its body doesn't parse as a Version; the
     * parse error is logged.
     */
    private static Version fetchLatestVersion() {
        HttpSender httpSender = new HttpSender();
        RequestData request = new RequestData();
        request.url = AgentConfig.get("server.host") + "agent/lastversion";
        request.method = "get";
        AgentResponse httpResponse = httpSender.execute(request);

        Version version = null;
        try{
            if (httpResponse.isSuccess()){
                version = new Version(httpResponse.content);
            }
        }catch (Exception e){
            VulLogger.info("invalid return value: "+httpResponse.content);
            VulLogger.info(e.getMessage());
        }
        return version;
    }

}
