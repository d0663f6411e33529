/*
 * Holds the outcome of one HttpSender.execute call, the HTTP status and the body as raw bytes and
 * as UTF-8 text, and parse turns that text into a ResponseData with fastjson.
 */
package cn.nornerio.iast.agent.http;

import cn.nornerio.iast.agent.support.VulLogger;
import cn.nornerio.iast.thirdparty.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class AgentResponse {

    int statusCode;

    public String content;

    public byte[] rawContent;

    private static final Map<String, String> MESSAGES;

    static {
        MESSAGES = new HashMap<String, String>();

        MESSAGES.put("0", "Invalid server status");
        MESSAGES.put("1", "OK");
        MESSAGES.put("10", "Token is invalid");
        MESSAGES.put("30", "License is invalid");
        MESSAGES.put("40", "Agent was disabled by server");
        MESSAGES.put("50", "Agent was disabled by admin");
    }

    /**
     * Only 200 counts, so the 600 that execute sets when the request throws is a failure too.
     */
    public final boolean isSuccess() {
        return statusCode == 200;
    }

    public final ResponseData parse() {
        ResponseData data = null;
        try {
            // Any parsing exception is logged with the raw content and null is returned.
            data = JSONObject.parseObject(content, ResponseData.class);
        } catch (Exception e) {
            VulLogger.info("cannot read the response content: " + content);
        }
        return data;
    }
}
