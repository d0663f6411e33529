/*
 * Serves as the Java agent entry point, whether the agent is loaded at JVM start through premain
 * or attached later through agentmain; both routes reach the synchronized startOnce. startOnce
 * first handles "removeVulhunter" and "modifyVulhunter" requests for an agent that is already
 * running, then refuses a second start, and otherwise calls startAgent. startAgent loads the args
 * and prepares AgentHome. It then asks the server, or the debug config, whether to run and which
 * engine type to use, loads the engine jar through EngineManager, makes the jar visible to class
 * loaders and invokes the engine's start method by reflection. The volatile started flag is the
 * shared state that separates the first start from later control requests.
 */
package cn.nornerio.iast.agent;

import cn.nornerio.iast.agent.support.LogState;
import cn.nornerio.iast.agent.support.JarType;
import cn.nornerio.iast.agent.support.VulLogger;
import cn.nornerio.iast.agent.support.HelloProbe;
import cn.nornerio.iast.agent.support.AgentUtils;
import cn.nornerio.iast.agent.support.AgentConfig;
import cn.nornerio.iast.agent.support.DebugConfig;
import cn.nornerio.iast.agent.error.EngineException;
import cn.nornerio.iast.agent.error.WrappedEngineException;
import cn.nornerio.iast.agent.loader.EngineManager;
import cn.nornerio.iast.agent.loader.BaseInjector;
import cn.nornerio.iast.agent.loader.ConfigSupport;
import cn.nornerio.iast.agent.loader.DefaultConfigSupport;
import cn.nornerio.iast.agent.engine.EngineBase;
import cn.nornerio.iast.agent.http.ResponseData;
import cn.nornerio.iast.thirdparty.alibaba.fastjson.JSONObject;
import cn.nornerio.iast.thirdparty.alibaba.fastjson.serializer.SerializeConfig;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

public class NornerioIASTAgent {
    private NornerioIASTAgent() {
    }

    /**
     * Set only after startAgent returns without throwing, so a failed start leaves it false and a
     * later attach can try again.
     */
    private static volatile boolean started = false;

    public static synchronized void startOnce(String args,
                                              Instrumentation instrumentation) {
        // Remove and modify requests are honored only once started is true, and they return here
        // before the duplicate-start check below would reject them.
        if (tryRemoveEngine(args, instrumentation)) {
            VulLogger.info("removeEngineTransformer start success !");
            return;
        }
        if (tryModifyEngine(args, instrumentation)) {
            VulLogger.info("modifyEngineTransformer start success !");
            return;
        }

        String errorMessage = "vulhunter agent has been started in current jvm process, do not start at this time.";

        if (started) {
            // A repeat start during attach is logged as a RuntimeException and any other repeat as
            // an EngineException; in both cases nothing restarts.
            if (args != null && args.contains("agentAttach=true")) {
                VulLogger.error(new RuntimeException(errorMessage));
            } else {
                VulLogger.error(new EngineException(errorMessage));
            }
            return;
        }
        try {
            if (!started) {
                startAgent(args, instrumentation);
                started = true;
                VulLogger.info("vulhunter start success !");
            } else {
                VulLogger.error(new EngineException(errorMessage));
            }
        } catch (Throwable e) {
            // Start failures are logged and swallowed so the host application keeps running
            // without the agent.
            VulLogger.error("vulhunter start failed !", e);
        }
    }

    private static boolean tryRemoveEngine(String args,
                                           Instrumentation instrumentation) {
        if (args != null && (args.contains("removeVulhunter"))) {
            if (started) {
                try {
                    // Calls the static removeTransformer of the engine's startup class, resolved
                    // by this class's loader, and then runs startAgent again so the server is
                    // consulted with the new args.
                    Class<?> clazz = Class.forName("cn.nornerio.iast.engine.startup.EngineStartup");
                    Method method = clazz.getDeclaredMethod("removeTransformer");
                    method.invoke(clazz);
                    VulLogger.info("remove engine transformer !");
                    startAgent(args, instrumentation);
                    VulLogger.info("engine prepare remove vulhunter transformer class !");
                    return true;
                } catch (Throwable e) {
                    VulLogger.error("vulhunter remove engine transformer failed !", e);
                    return false;
                }
            }
        }
        return false;
    }

    private static boolean tryModifyEngine(String args,
                                           Instrumentation instrumentation) {
        if (args != null && (args.contains("modifyVulhunter"))) {
            if (started) {
                try {
                    // Unlike removal, no transformer is removed first; startAgent simply runs
                    // again with the new args.
                    startAgent(args, instrumentation);
                    VulLogger.info("engine prepare modify vulhunter transformer class !");
                    return true;
                } catch (Throwable e) {
                    VulLogger.error("vulhunter modify engine transformer failed !", e);
                    return false;
                }
            }
        }
        return false;
    }

    public static void agentmain(String args,
                                 Instrumentation instrumentation) {
        premain(args, instrumentation);
    }

    public synchronized static void premain(String args,
                                            Instrumentation instrumentation) {

        // The agentMain flag marks the start sequence for the logging support; the finally block
        // refreshes VulLogger and clears the flag even if startOnce throws.
        LogState.agentMain = true;
        try {
            startOnce(args, instrumentation);
        } finally {
            VulLogger.refresh();
            LogState.agentMain = false;
        }
    }

    private static void startAgent(String args,
                                   Instrumentation instrumentation) throws WrappedEngineException {

        try {
            // Turns off fastjson's ASM-based serializer generation before any JSON is handled in
            // this start.
            SerializeConfig.getGlobalInstance().setAsmEnable(false);
            // Args are loaded before AgentHome is used here, so if AgentHome has not been
            // initialized yet, its static block sees values set by these args.
            AgentConfig.loadArgs(args);
            AgentHome.init();
            ResponseData responseData = null;
            //Debug模式下 。直接使用engine.type
            if (DebugConfig.isDebugEnabled()) {
                responseData = DebugConfig.buildEngineResponse();
            } else {
                responseData = HelloProbe.sayHello(AgentConfig.get("server.host"));
                if (responseData == null) {
                    //切换备用host
                    String backupHost = AgentConfig.get("backup.host");
                    // A blank backup host is only logged; sayHello is still called with it.
                    if (AgentUtils.isBlank(backupHost)) {
                        VulLogger.info("Backup server URL is invalid " + backupHost);
                    }
                    ResponseData backupResponseData = HelloProbe.sayHello(backupHost);
                    if (backupResponseData != null) {
                        responseData = backupResponseData;
                        //存在目前使用的备用Host。
                        AgentConfig.put("server.host", AgentConfig.get("backup.host"));
                    }
                }
            }

            // Only status 1 or 80 lets startup continue. Any other status, or no response at all,
            // empties the engine directory and aborts.
            boolean isModeAvailable = responseData != null && (responseData.getStatus() == 1 || responseData.getStatus() == 80);
            if (!isModeAvailable) {
                AgentHome.cleanEngineHome();
                throw new EngineException("vulhunter server is unavailable or agent is invalid");
            } else {

                String engineType = resolveEngineType(responseData);
                VulLogger.info("start dowload engine jar type : " + engineType);
                new DefaultConfigSupport();
                // The type is upper-cased, so "engine" maps to ENGINE. An unknown or null type
                // throws here and leaves through the outer WrappedEngineException.
                JarType jarType = JarType.valueOf(engineType.toUpperCase());
                VulLogger.info("========start fetch engine (jarType: " + jarType + ")========");
                // IASTAUTH is fetched and started as the ENGINE jar.
                if (JarType.IASTAUTH == jarType) {
                    VulLogger.info("=> replace jarType to engine");
                    jarType = JarType.ENGINE;
                }
                EngineBase engineBase = EngineManager.loadEngine(jarType);
                VulLogger.info("========end fetch engine========");
                String startClassName;
                String startMethodName;
                // Any type other than ENGINE or IASTAUTH starts the RASP bootstrap class instead
                // of the IAST one.
                switch (jarType) {
                    case ENGINE:
                    case IASTAUTH:
                        startClassName = "cn.nornerio.iast.startup.IASTBootstrap";
                        startMethodName = "startAll";
                        break;
                    default:
                        startClassName = "cn.nornerio.iast.rasp.startup.RaspStartup";
                        startMethodName = "raspStart";
                        break;
                }

                if (engineBase != null) {
                    JarFile jarFile = engineBase.getJarFile();
                    String jarPath = jarFile.getName();
                    // Records the loaded jar's path in config and normalizes the auth flag to
                    // "true" or "false", with false when it is unset.
                    AgentConfig.put("_vul.loaded.jar.local.path", jarPath);
                    Boolean authEnabled = AgentConfig.getBoolean("vul.enhance.auth.enabled");
                    AgentConfig.put("vul.enhance.auth.enabled", String.valueOf(authEnabled == null ? false : authEnabled.booleanValue()));
                    try {
                        if (!ConfigSupport.moduleSupported) {
                            // Without module support, the jar goes on both the bootstrap and the
                            // system class path, so engine classes resolve from either loader.
                            instrumentation.appendToBootstrapClassLoaderSearch(jarFile);
                            VulLogger.info(String.format("appendToBootstrapClassLoaderSearch: %s", jarPath));
                            instrumentation.appendToSystemClassLoaderSearch(jarFile);
                            VulLogger.info(String.format("appendToSystemClassLoaderSearch: %s", jarPath));
                        } else {
                            if (ConfigSupport.moduleSupported) {
                                try {
                                    // redefineModule is looked up by reflection, so this class
                                    // still loads on JDKs that have no java.lang.Module.
                                    Method moduleMethod = Instrumentation.class.getMethod("redefineModule", Class.forName("java.lang.Module"), Set.class, Map.class, Map.class, Set.class, Map.class);
                                    // The fourth argument opens the java.lang package of Object's
                                    // module to BaseInjector's module; the other arguments add no
                                    // reads, exports, uses or provides.
                                    moduleMethod.invoke(instrumentation, ConfigSupport.getModule(Object.class), Collections.emptySet(), Collections.emptyMap(), Collections.singletonMap("java.lang", Collections.singleton(ConfigSupport.getModule(BaseInjector.class))), Collections.emptySet(), Collections.emptyMap());
                                } catch (Exception e) {
                                    throw new IllegalStateException("There was a problem redefining the java.base module", e);
                                }
                            }

                            // After java.lang is opened, BaseInjector loads its classes and the
                            // jar is added to the system class path only.
                            BaseInjector.getInstance().loadClasses();
                            instrumentation.appendToSystemClassLoaderSearch(jarFile);
                        }

                        String queryString = ConfigSupport.buildQueryString(args);
                        VulLogger.info(String.format("agent receive arguments=%s", args));
                        VulLogger.info(String.format("start engine, jarPath=%s", jarPath));
                        VulLogger.info(String.format("engine className=%s", startClassName));
                        VulLogger.info(String.format("engine methodName=%s", startMethodName));
                        VulLogger.info(String.format("engine arguments=%s", queryString));
                        // Class.forName uses this class's loader, which reaches the start class
                        // through the search paths appended above. The start method must be static
                        // and take the query string and the Instrumentation.
                        Class<?> startEngineClazz = Class.forName(startClassName);
                        Method startEngineMethod = startEngineClazz.
                                getDeclaredMethod(startMethodName, String.class,
                                        Instrumentation.class);
                        startEngineMethod.invoke(null, queryString, instrumentation);

                    } catch (Throwable e) {

                        // Any failure while exposing or starting the engine is reported with the
                        // jar path, class, method and raw args.
                        throw new WrappedEngineException(
                                String.format("engine initialize failed: %s, className=%s, methodName=%s, argument=%s", jarPath, startClassName, startMethodName, args), e);
                    }

                } else {
                    throw new EngineException("fetched engine jar is null, start without vulhunter engine");
                }

                // Reached only after the engine's start method returns.
                VulLogger.info(new StringBuffer("IAST security agent start info:\n")
                        .append("jvm info: ").append(System.getProperty("java.vm.name")).append("\n")
                        .append("jvm version: ").append(System.getProperty("java.version")).append("\n")
                        .append("jvm vendor: ").append(System.getProperty("java.vendor")).append("\n")
                        .append("BootstrapClass Load: ").append(System.getProperty("sun.boot.class.path"))
                        .toString());
            }
        } catch (Throwable e) {
            // Every failure, including the EngineExceptions thrown above, leaves as a
            // WrappedEngineException with an empty message; startOnce logs it and leaves started
            // false.
            throw new WrappedEngineException(
                    "", e);
        }
    }

    public static void loadConfigClass() {

    }

    /**
     * Prefers the server's engine.type from the response data and falls back to the local
     * engine.type config when that value is blank. If the data is not a JSONObject, the cast
     * throws ClassCastException, type stays empty and the fallback is used.
     */
    private static String resolveEngineType(ResponseData responseData) {
        String type = "";
        try {
            type = ((JSONObject) responseData.getData()).getString("engine.type");
        } catch (Exception e) {
            VulLogger.info("get engine type error " + e.getMessage());
        }
        if (AgentUtils.isBlank(type)) {
            return AgentConfig.get("engine.type");
        }
        return type;
    }

}
