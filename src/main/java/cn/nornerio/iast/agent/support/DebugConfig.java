/*
 * Decides once, at class load, whether dev mode is on, which jar type to report and which local
 * jar to use. Each setting is read first from system properties, then from AgentConfig. In dev
 * mode the jar path must name an existing .jar file, or class initialisation fails.
 * buildEngineResponse and mockDevEngine then produce a fake release response and an engine object
 * built on that jar.
 */
package cn.nornerio.iast.agent.support;

import cn.nornerio.iast.agent.engine.EngineBase;
import cn.nornerio.iast.agent.http.ResponseData;
import cn.nornerio.iast.agent.http.Version;
import cn.nornerio.iast.thirdparty.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.jar.JarFile;

/**
 *
 * 开发调试模式配置
 * 直接扫描本地包而不去请求引擎更新包
 */
public final class DebugConfig {

    private static boolean debugEnabled = false;
    private static String jarType = "engine"; //iastAuth
    private static String jarPath = null;

    static {
        // 1. check dev mode
        debugEnabled = "dev".equals(String.valueOf(System.getProperty("vul.target.env")));
        // String.valueOf turns a missing property into "null", so only the exact value "dev"
        // enables the mode. AgentConfig is consulted only when the system property is not "dev".
        if (!debugEnabled) {
            debugEnabled = "dev".equals(String.valueOf(AgentConfig.get("vul.target.env")));
        }
        VulLogger.info("DEBUG: vul.target.env=dev? " + debugEnabled);

        // 2. check jar type
        String configuredJarType = System.getProperty("vul.target.jar.type");
        // An empty system property falls through to AgentConfig, and if both are empty jarType
        // keeps its default "engine".
        if (configuredJarType != null && !configuredJarType.isEmpty()) {
            jarType = configuredJarType;
        } else {
            configuredJarType = AgentConfig.get("vul.target.jar.type");
            if (configuredJarType != null && !configuredJarType.isEmpty()) {
                jarType = configuredJarType;
            }
        }
        VulLogger.info("DEBUG: vul.target.jar.type=" + jarType);

        // 3. check jar path
        jarPath = System.getProperty("vul.target.jar.path");
        if (jarPath == null || jarPath.isEmpty()) {
            jarPath = AgentConfig.get("vul.target.jar.path");
        }

        // The path is checked only in dev mode, so outside it jarPath may stay null. An exception
        // thrown here aborts static initialisation, and the class becomes unusable.
        if (debugEnabled) {
            if (jarPath == null) {
                throw new NullPointerException("invalid debug param: vul.target.jar.path");
            } else {
                File jarFile = new File(jarPath);
                if (!(jarFile.exists() && jarFile.isFile() && jarFile.getName().endsWith(".jar"))) {
                    throw new IllegalArgumentException("invalid debug param: vul.target.jar.path");
                }
            }
        }
        VulLogger.info("DEBUG: vul.target.jar.path=" + jarPath);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * 伪造一个jar包链接发布的返回结果
     */
    public static ResponseData buildEngineResponse() {
        ResponseData engineResponse = new ResponseData();
        engineResponse.setStatus(1);
        // With jarType "iastAuth" the data becomes {"engine.type": "iastAuth"}, and status is
        // always 1.
        engineResponse.setData(JSONObject.parseObject(String.format("{\"engine.type\": \"%s\"}", jarType)));
        return engineResponse;
    }

    /**
     * 伪造一个引擎对象
     */
    public static EngineBase mockDevEngine() {
        // Any exception while opening the jar is logged and yields null instead of an engine.
        try {
            EngineBase engine = new EngineBase();
            engine.setVersion(new Version("debug"));
            engine.setJarFile(new JarFile(jarPath));
            return engine;
        } catch (Exception e) {
            VulLogger.error("mock dev engine failed.", e);
            return null;
        }
    }
}
