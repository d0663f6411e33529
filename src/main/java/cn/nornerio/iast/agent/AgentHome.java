/*
 * Works out, once at class load, where the agent keeps its files under a ".nornerio" folder, and
 * writes the chosen base back into system properties and agent config. The static block takes the
 * first non-blank base from the configured vul.home, user.home and java.io.tmpdir. init() then
 * creates the home, engine and log directories under that base. The engine-cleanup methods act on
 * the same engine path, and callers read the directories through logDir() and getEngineDir().
 */
package cn.nornerio.iast.agent;

import cn.nornerio.iast.agent.support.AgentConfig;
import cn.nornerio.iast.agent.support.SafeFiles;
import cn.nornerio.iast.agent.support.JarType;
import cn.nornerio.iast.agent.support.JarPrefix;
import cn.nornerio.iast.agent.support.VulLogger;
import cn.nornerio.iast.agent.support.AgentUtils;
import cn.nornerio.iast.thirdparty.org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * 项目主目录
 */
public final class AgentHome {


    /**
     * All three stay null if every candidate base is blank, because the static block assigns them
     * only inside the loop.
     */
    private static String homeDir;
    private static String engineHome;
    private static String logsHome;

    static {
        String vulHome = AgentConfig.get("vul.home");
        String userHome = AgentUtils.getSystemProperty("user.home");
        String tmpDir = AgentUtils.getSystemProperty("java.io.tmpdir");
        final String fullName = AgentConfig.get("app.full.name");

        if (!AgentUtils.isBlank(tmpDir)) {
            // Only tmpdir is trimmed, so "/tmp/" yields "/tmp/.nornerio" rather than
            // "/tmp//.nornerio".
            if (tmpDir.endsWith("\\") || tmpDir.endsWith("/")) {
                tmpDir = tmpDir.substring(0, tmpDir.length() - 1);
            }
        }

        // The order sets priority: an explicit vul.home beats the user's home, which beats the
        // temp directory. For example, with vul.home unset and user.home "/home/app", homeDir
        // becomes "/home/app/.nornerio".
        for (String baseDir : new String[]{vulHome, userHome, tmpDir}) {
            if (!AgentUtils.isBlank(baseDir)) {
                homeDir = baseDir + "/.nornerio";
                engineHome = baseDir + "/.nornerio/engine";
                if (!AgentUtils.isBlank(fullName)) {
                    logsHome = baseDir + "/.nornerio/logs/" + fullName;
                    // With an app name, logs go to a per-application subdirectory, e.g.
                    // <base>/.nornerio/logs/<name>.
                    AgentUtils.setSystemProperty("log.home", fullName);
                    AgentConfig.setArg("log.home", fullName);
                } else {
                    // Without an app name, the log.home system property becomes "/" and logs sit
                    // directly under .nornerio/logs; AgentConfig's log.home arg is not set in this
                    // case.
                    AgentUtils.setSystemProperty("log.home", "/");
                    logsHome = baseDir + "/.nornerio/logs";
                }
                // The resolved base is written back, so later readers of vul.home see it even when
                // it came from user.home or tmpdir.
                AgentUtils.setSystemProperty("vul.home", baseDir);
                AgentConfig.setArg("vul.home", baseDir);
                break;
            }
        }
    }

    public static File logDir() {
        try {
            // If no base was found, logsHome is null and File's constructor throws
            // NullPointerException, which is caught so the caller gets null instead.
            return new File(logsHome);
        } catch (Exception e) {
            return null;
        }
    }


    public static File getEngineDir() {
        try {
            return new File(engineHome);
        } catch (Exception e) {
            return null;
        }
    }



    public static void cleanEngineHome() {
        // Called when the server check fails, so the next start does not find engine jars from
        // this run.
        SafeFiles.cleanDirectory(new File(AgentHome.engineHome));
    }

    /**
     * 内核更新机制，只能一次更新一个类型的内核，只删除对应的内核即可
     *
     * @param jarType
     */
    public static void cleanEngines(JarType jarType) {
        // Only files whose names start with this type's prefix are deleted, so engines of other
        // types in the same directory are kept.
        final String prefix = JarPrefix.getPrefix(jarType);
        final File dir = new File(engineHome);
        if (!dir.exists()) {
            return;
        }
        for (File file : dir.listFiles()) {
            if (file.getName().startsWith(prefix)) {
                SafeFiles.deleteFile(file);
            }
        }
    }

    /**
     * 初始化需要的目录
     */
    public static void init() throws Exception {
        // 如果超过100M，则清空主目录
        File homePath = new File(homeDir);
        // This check runs before the directories are created. A home over 100 MiB (104,857,600
        // bytes) is emptied, including its engine and logs folders, which are then recreated
        // below.
        if (homePath.exists() && homePath.isDirectory() &&
                FileUtils.sizeOfDirectory(homePath) > 100 * 1024 * 1024L) {
            SafeFiles.cleanDirectory(homePath);
        }

        if (AgentUtils.isValid(homeDir)) {
            if (SafeFiles.ensureExists(homeDir)) {
                final String absolutePath = new File(homeDir).getAbsolutePath();
                try {
                    // Runs the Windows attrib command on the home directory with flags that clear
                    // the system, hidden and read-only attributes; if exec throws, the error is
                    // only logged.
                    String[] cmd = {"cmd.exe", "/C", "attrib", "-s", "-h", "-r", absolutePath};
                    Runtime.getRuntime().exec(cmd);
                } catch (Throwable e) {
                    VulLogger.info("Can not hidden file");
                }
            }
        } else {
            VulLogger.info("Unable to create the directory NornerioHome : " + homeDir);
        }

        if (AgentUtils.isValid(AgentHome.engineHome)) {
            SafeFiles.ensureExists(AgentHome.engineHome);
        } else {
            VulLogger.info(
                    "Unable to create the directory EngineHome : " + AgentHome.engineHome);
        }

        if (AgentUtils.isValid(AgentHome.logsHome)) {
            SafeFiles.ensureExists(AgentHome.logsHome);
        } else {
            VulLogger.info("Unable to create the directory logs home : " + AgentHome
                    .logsHome);
        }

        // Only a missing engine directory is fatal; problems with the home or logs directories are
        // just logged.
        if (!new File(AgentHome.engineHome).exists()) {
            throw new Exception("Unable to build VulHunter home: " + AgentHome
                    .engineHome);

        }
    }
}
