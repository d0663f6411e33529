/*
 * Carries one request for HttpSender: URL, method, body and headers. The constructor adds the
 * hostname and host IP headers from HostInfo and the Authorization header from the agent.token
 * setting.
 */
package cn.nornerio.iast.agent.http;

import cn.nornerio.iast.agent.support.AgentConfig;

import java.util.HashSet;
import java.util.Set;

public final class RequestData {

    public String url;

    public String method;
    
    byte[] body;

    Set<Header> headers = new HashSet<Header>();

    public RequestData() {

        headers.add(new Header("hostname", HostInfo.hostName));
        headers.add(new Header("hostip", HostInfo.hostIp));
        headers.add(new Header("Authorization", AgentConfig.get("agent.token")));
    }

}
