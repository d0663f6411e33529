/*
 * Detects once, at class load, whether the running Java has modules, and offers static helpers for
 * module lookup and for building the agent's query string from configured properties. The flag is
 * public and shared by every caller.
 */
package cn.nornerio.iast.agent.loader;

import cn.nornerio.iast.agent.support.AgentConfig;
import cn.nornerio.iast.agent.support.VulLogger;

public abstract class ConfigSupport {
    public static boolean moduleSupported;
    static {
        moduleSupported = false;
        // java.lang.Module only exists on Java 9 and later
        try {
            Class.forName("java.lang.Module");
            moduleSupported = true;
        }catch (ClassNotFoundException e) {}
        VulLogger.info("support module? " + moduleSupported);
    }

    /**
     * Reflection keeps this compiling on Java versions without getModule; there any failure is
     * rethrown as IllegalStateException.
     */
    public static Object getModule(Class<?> anyClass) {
        try {
            return Class.class.getMethod("getModule").invoke(anyClass);
        } catch (Exception e) {
            throw new IllegalStateException("There was a problem while getting the module of the class", e);
        }
    }

    /**
     * Each property with a configured value becomes "&key=value"; unset ones are skipped. With pre
     * "a=1,b=2" and only server.host set to h, the result is "a=1&b=2&server.host=h".
     */
    public static String buildQueryString(String pre) {
        String[] agentProps = {
                "server.host",
                "agent.token",
                "proxy.auth.type",
                "proxy.host.port",
                "proxy.auth.name",
                "proxy.domain",
                "proxy.enable",
                "proxy.host.name",
                "proxy.auth.pwd",
                "vul.home",
                "_vul.loaded.jar.local.path",
                "vul.enhance.auth.enabled",
        };
        StringBuilder q = new StringBuilder();
        String pair = null;
        for (String p:agentProps) {
            if ((pair = AgentConfig.get(p)) != null) {
                pair = p+"="+pair;
            }else {
                pair = "";
            }
            if (pair.length() > 0) {
                q.append("&").append(pair);
            }
        }
        if (pre == null) {
            // With no prefix, the leading "&" of the first pair is dropped.
            return q.toString().substring(1);
        }
        // Commas in pre become separators, and the final replace collapses a doubled "&", as when
        // pre ends with a comma.
        return (pre.replace(",","&")+q.toString()).replace("&&","&");
    }

}
