/*
 * Sends one GET to the engine hello endpoint and returns the parsed reply, or null on any failure.
 */
package cn.nornerio.iast.agent.support;

import cn.nornerio.iast.agent.http.HttpSender;
import cn.nornerio.iast.agent.http.RequestData;
import cn.nornerio.iast.agent.http.ResponseData;

/**
 * 发送工具
 *
 *
 */
public final class HelloProbe {

    public static ResponseData sayHello(String url) {
        ResponseData response = null;
        try {
            HttpSender httpSender = new HttpSender();
            RequestData request = new RequestData();
            // The base URL is joined as is, so it must end with '/': "x/" gives "x/engine/hello".
            request.url = url + "engine/hello";
            request.method = "get";
            response = httpSender.execute(request).parse();
        } catch (Exception e) {
            VulLogger.info("sayHello error " + e.getMessage());
        }
        return response;
    }
}
