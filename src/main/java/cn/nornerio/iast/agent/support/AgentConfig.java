/*
 * Holds agent settings in two static maps: one filled from the bundled /config.json resource or by
 * put, the other from the agent argument string or by setArg. On its first call, get copies the
 * JSON entries in once. Each lookup then tries the JSON/put map, then the argument map, and
 * finally the system property of the same name.
 */
package cn.nornerio.iast.agent.support;

import cn.nornerio.iast.thirdparty.alibaba.fastjson.JSON;
import cn.nornerio.iast.thirdparty.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AgentConfig {
    private static Map<String, String> properties = new HashMap<>();
    private static Map<String, String> argProperties = new HashMap<>();
    private static boolean loaded = false;

    /**
     * Parses "k1=v1,k2=v2" pairs, and a later duplicate key overwrites an earlier one. An entry
     * that does not split into exactly two parts is skipped: "a=b=c" gives three parts, and "a="
     * gives just ["a"] because split drops trailing empty strings.
     */
    public static void loadArgs(String args) {
        if (args == null || args.isEmpty()) {
            return;
        }
        String[] argsArray = args.split(",");
        if (argsArray == null || argsArray.length <= 0) {
            return;
        }
        for (String entry : argsArray) {
            String[] appArgs = entry.split("=");
            if (appArgs != null && appArgs.length == 2) {
                argProperties.put(appArgs[0], appArgs[1]);
            }
        }
    }

    /**
     * JSON entries are copied in at the first get, so a key put before that call is overwritten by
     * the file's value for the same key.
     */
    public static void put(String key, String value) {
        properties.put(key, value);
    }

    public static String get(String key) {
        try {
            if (!loaded) {
                String config = IOUtils.toString(AgentConfig.class.getResourceAsStream("/config.json"), "utf-8");
                Map<String, String> map = JSON.parseObject(config, HashMap.class);
                for (String keys : map.keySet()) {
                    properties.put(keys, map.get(keys));
                }
                // Set only after a successful read, so an IOException leaves it false and the next
                // get tries loading again.
                loaded = true;
            }
        } catch (IOException e) {
            VulLogger.info(e.getMessage());
        }

        Object value = properties.get(key);
        if (value != null) {
            return value.toString();
        }

        value = argProperties.get(key);
        if (value != null) {
            return value.toString();
        }

        return AgentUtils.getSystemProperty(key);
    }

    /**
     * Only "true" or "false" in any case are accepted: "TRUE" gives true, while "yes", "" or a
     * missing key give null rather than false.
     */
    public static Boolean getBoolean(String key) {
        Boolean result = null;
        String value = get(key);
        if (Boolean.TRUE.toString().equalsIgnoreCase(value)
                || Boolean.FALSE.toString().equalsIgnoreCase(value)) {
            result = Boolean.parseBoolean(value.toLowerCase());
        }
        return result;
    }

    public static void setArg(String key, String value) {
        argProperties.put(key, value);
    }
}
