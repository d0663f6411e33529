/*
 * Sends the agent's requests to the server through one Apache HttpClient that is built on the
 * first execute and reused afterwards. A static block prepares the shared parts first: a TLS
 * socket factory chosen from the running Java version, a pooled connection manager, the default
 * timeouts and one HttpContext. Each execute runs buildCredentials, which reads the proxy settings
 * from AgentConfig and sets the static proxy flags. It then uses those flags to pick a proxy
 * route, maps RequestData to a request, and turns the reply or any failure into an AgentResponse.
 */
package cn.nornerio.iast.agent.http;

import cn.nornerio.iast.agent.support.AgentConfig;
import cn.nornerio.iast.agent.support.VulLogger;
import cn.nornerio.iast.thirdparty.org.apache.http.HttpEntity;
import cn.nornerio.iast.thirdparty.org.apache.http.HttpEntityEnclosingRequest;
import cn.nornerio.iast.thirdparty.org.apache.http.HttpHost;
import cn.nornerio.iast.thirdparty.org.apache.http.HttpResponse;
import cn.nornerio.iast.thirdparty.org.apache.http.auth.AuthScope;
import cn.nornerio.iast.thirdparty.org.apache.http.auth.Credentials;
import cn.nornerio.iast.thirdparty.org.apache.http.auth.NTCredentials;
import cn.nornerio.iast.thirdparty.org.apache.http.auth.UsernamePasswordCredentials;
import cn.nornerio.iast.thirdparty.org.apache.http.client.CredentialsProvider;
import cn.nornerio.iast.thirdparty.org.apache.http.client.config.AuthSchemes;
import cn.nornerio.iast.thirdparty.org.apache.http.client.config.CookieSpecs;
import cn.nornerio.iast.thirdparty.org.apache.http.client.config.RequestConfig;
import cn.nornerio.iast.thirdparty.org.apache.http.client.methods.HttpDelete;
import cn.nornerio.iast.thirdparty.org.apache.http.client.methods.HttpGet;
import cn.nornerio.iast.thirdparty.org.apache.http.client.methods.HttpPost;
import cn.nornerio.iast.thirdparty.org.apache.http.client.methods.HttpPut;
import cn.nornerio.iast.thirdparty.org.apache.http.client.methods.HttpRequestBase;
import cn.nornerio.iast.thirdparty.org.apache.http.config.Registry;
import cn.nornerio.iast.thirdparty.org.apache.http.config.RegistryBuilder;
import cn.nornerio.iast.thirdparty.org.apache.http.conn.HttpHostConnectException;
import cn.nornerio.iast.thirdparty.org.apache.http.conn.socket.ConnectionSocketFactory;
import cn.nornerio.iast.thirdparty.org.apache.http.conn.socket.PlainConnectionSocketFactory;

import cn.nornerio.iast.thirdparty.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import cn.nornerio.iast.thirdparty.org.apache.http.entity.ByteArrayEntity;
import cn.nornerio.iast.thirdparty.org.apache.http.impl.client.BasicCredentialsProvider;
import cn.nornerio.iast.thirdparty.org.apache.http.impl.client.CloseableHttpClient;
import cn.nornerio.iast.thirdparty.org.apache.http.impl.client.HttpClientBuilder;
import cn.nornerio.iast.thirdparty.org.apache.http.impl.client.HttpClients;
import cn.nornerio.iast.thirdparty.org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import cn.nornerio.iast.thirdparty.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import cn.nornerio.iast.thirdparty.org.apache.http.protocol.BasicHttpContext;
import cn.nornerio.iast.thirdparty.org.apache.http.protocol.HttpContext;
import cn.nornerio.iast.thirdparty.org.apache.http.util.EntityUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

public final class HttpSender {

    /**
     * Built by the first execute and reused by every later call on this instance, so the proxy
     * route and credentials read during that first call stay in force even if AgentConfig changes
     * later.
     */
    private CloseableHttpClient client;


	private static PoolingHttpClientConnectionManager connectionManager;
    private static RequestConfig requestConfig;
    private static SSLConnectionSocketFactory sslSocketFactory;

    /**
     * Set by buildCredentials and never cleared, so once a proxy mode has been seen it stays on
     * for later calls.
     */
    private static boolean ntlmProxy;
    private static boolean basicProxy;
    private static boolean noProxyAuth;
    /**
     * Shared by every request from every instance, so state the client keeps in the context, such
     * as proxy authentication state, carries over between calls.
     */
    private static HttpContext httpContext;

    static {
        SSLContext sc;
		try {
	        String version = System.getProperty("java.version");
	        // Example: "1.8.0_292" becomes 1.8 and "11.0.2" becomes "11.", which is 11.0, so both
	        // take the TLSv1.2 branch; a two-character value such as "17" is used whole; only a
	        // version below 1.7, such as "1.6.0_45", uses plain "TLS".
	        if (Double.valueOf(version.length() <= 2 ? version : version.substring(0, 3)) < 1.7) {

	            sc = SSLContext.getInstance("TLS");

	            // Null key managers, trust managers and random source make the context use the
	            // JVM's defaults.
	            sc.init(null, null, null);
	            // the JVM's default cipher suites
	            String[] ciphers = null;

	            sslSocketFactory = new SSLConnectionSocketFactory(sc, null, ciphers, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
	        } else {
	         
	            sc = SSLContext.getInstance("TLSv1.2");


	                sc.init(null, null, null);

	                String[] ciphers = null;

	                sslSocketFactory = new SSLConnectionSocketFactory(sc, null, ciphers, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
	        }

	        // Only the http and https schemes get socket factories; no other scheme has one
	        // registered.
	        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
	                .register("http", PlainConnectionSocketFactory.getSocketFactory())
	                .register("https", sslSocketFactory)
	                .build();

	        connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
	        // At most 200 pooled connections in all and 2 per target host and port, so a third
	        // concurrent request to the same server waits for a free connection, up to the 120000
	        // ms connection-request timeout below.
	        connectionManager.setMaxTotal(200);
	        connectionManager.setDefaultMaxPerRoute(2);

	        // Timeouts are in milliseconds: up to two minutes waiting for a pooled connection, 30
	        // seconds to connect and 30 seconds of socket inactivity. When the target asks for
	        // authentication, NTLM is tried before Basic and Digest.
	        requestConfig = RequestConfig.custom()
	                .setConnectionRequestTimeout(120000).setSocketTimeout(30000).setConnectTimeout(30000)
	                .setCookieSpec(CookieSpecs.STANDARD_STRICT)
	                .setExpectContinueEnabled(true)
	                .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.BASIC, AuthSchemes.DIGEST))
	                .build();
	    } catch (Exception e) {
	        // Any failure here is only logged, and fields not yet assigned stay null.
	        VulLogger.error(e);
	    }

        // Created outside the try, so it exists even when the TLS setup fails.
        httpContext = new BasicHttpContext();
    }

    public final AgentResponse execute(RequestData requestData) {

        // handle the proxy & credentials
        CredentialsProvider basicProxyCredential = buildCredentials();

        HttpClientBuilder clientBuilder;
        if (basicProxy || ntlmProxy || noProxyAuth) {
            String proxyHostName = AgentConfig.get("proxy.host.name");
            // proxy.host.port must hold a number, or Integer.valueOf throws NumberFormatException
            // out of execute.
            int proxyHostPort = Integer.valueOf(AgentConfig.get("proxy.host.port"));
            HttpHost proxy;
            if (ntlmProxy)
                proxy = new HttpHost(proxyHostName, proxyHostPort);
            else
                proxy = new HttpHost(proxyHostName, proxyHostPort, "http");
            DefaultProxyRoutePlanner httpProxyRoutePlanner = new DefaultProxyRoutePlanner(proxy);
            clientBuilder = HttpClients.custom().setRoutePlanner(httpProxyRoutePlanner);
        } else {
            clientBuilder = HttpClients.custom();
        }

        // On later calls the builder prepared above is simply discarded.
        if (this.client == null)
            this.client = clientBuilder.setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(requestConfig)
                    .setDefaultCredentialsProvider(basicProxyCredential)
                    .setSSLSocketFactory(sslSocketFactory)
                    .build();

        HttpRequestBase request;

        String method = requestData.method;
        String url = requestData.url;

        // The method name is matched case-insensitively; anything other than POST, GET, PUT or
        // DELETE throws before any network work.
        if ("post".equalsIgnoreCase(method)) {
            request = new HttpPost(url);
        } else if ("get".equalsIgnoreCase(method)) {
            request = new HttpGet(url);
        } else if ("put".equalsIgnoreCase(method)) {
            request = new HttpPut(url);
        } else if ("delete".equalsIgnoreCase(method)) {
            request = new HttpDelete(url);
        } else {
            throw new IllegalArgumentException("Unknown HTTP method: '" + method + "'");
        }

        // Set before the RequestData headers, which also go through setHeader and so replace it
        // when one of them has the same name.
        request.setHeader("Content-Type", "application/json; charset=utf-8");

        for (Header header : requestData.headers) request.setHeader(header.name, header.value);

        // Only POST and PUT carry requestData.body; for GET and DELETE it is ignored.
        if (request instanceof HttpPost || request instanceof HttpPut) {
            HttpEntity params = new ByteArrayEntity(requestData.body);
            ((HttpEntityEnclosingRequest) request).setEntity(params);
        }

        AgentResponse agentResponse = new AgentResponse();

        String content = "";

        try {
            HttpResponse httpResponse = client.execute(request, httpContext);
          
           
            byte[] rawContent = new byte[]{};
            VulLogger.info("httpResponse.getEntity() != null?" + (httpResponse.getEntity() != null ? httpResponse.getEntity() : "null"));
            // toByteArray reads and consumes the whole entity, and the bytes are decoded as UTF-8
            // whatever charset the server declares. A reply without an entity keeps an empty byte
            // array and an empty string.
            if (httpResponse.getEntity() != null) {
                rawContent = EntityUtils.toByteArray(httpResponse.getEntity());
                content = new String(rawContent, StandardCharsets.UTF_8);
            }
            VulLogger.info("httpResponse statuscode is?" + httpResponse.getStatusLine().getStatusCode());
            agentResponse.statusCode = httpResponse.getStatusLine().getStatusCode();
            agentResponse.content = content;
            agentResponse.rawContent = rawContent;

        } catch (Exception e) {

            // A non-200 reply does not come here; only thrown exceptions do, such as connection,
            // timeout or TLS failures.
            VulLogger.info("Abnormal communication with Server");
            VulLogger.info(content);
            VulLogger.info(e.getMessage());

            if (e instanceof HttpHostConnectException)
                VulLogger.info("Please confirm the proxy server configuration and server configuration is correct");
            // The content then holds the exception message and rawContent stays null, so callers
            // should check isSuccess before using the body.
            agentResponse.statusCode = 600;  //请求失败时自定义的 http errorcode
            agentResponse.content = e.getMessage();
        } finally {
            // Runs on every path and returns the connection to the pool, which matters when each
            // route has only two connections.
            request.releaseConnection();
        }
        return agentResponse;
    }

    // 构建客户端 proxy 访问口令
    ///////////////////////////////////////////////////////////////////////////
    private static CredentialsProvider buildCredentials() {
        // A missing proxy.auth.type, or Basic or Digest, sets basicProxy; NTLM sets ntlmProxy and
        // No sets noProxyAuth. Any other type, or a disabled proxy, sets nothing and returns null.
        String proxyAuthType = null;
        String proxyUser = null;
        String proxyPass = null;
        String proxyHostName = null;
        String proxyHostDomain = null;

        boolean proxyCheck = false;
        String proxyEnable = AgentConfig.get("proxy.enable");
        // Boolean.valueOf is true only for "true" in any case, so a missing or different value
        // disables the proxy.
        boolean proxyEnabled=Boolean.valueOf(proxyEnable);
        if (proxyEnabled) {
            proxyAuthType = AgentConfig.get("proxy.auth.type");
            if (proxyAuthType == null || "Basic".equalsIgnoreCase(proxyAuthType) ||
                    "Digest".equalsIgnoreCase(proxyAuthType)) {
                basicProxy = true;
                proxyCheck = true;
            }

            else if ("NTLM".equalsIgnoreCase(proxyAuthType)) {
                ntlmProxy = true;
                proxyCheck = true;
            }

            else if ("No".equalsIgnoreCase(proxyAuthType)) {
                noProxyAuth = true;
                proxyCheck = true;
            }
        }

        // With auth type No, execute still routes through the proxy, but no credentials are
        // supplied, so null is returned.
        if (proxyCheck && !noProxyAuth) {
            CredentialsProvider credProv = new BasicCredentialsProvider();
            proxyUser = AgentConfig.get("proxy.auth.name");
            proxyPass = AgentConfig.get("proxy.auth.pwd");
            proxyHostName = AgentConfig.get("proxy.host.name");
            proxyHostDomain = AgentConfig.get("proxy.domain");
            // This parse sits outside the try below, so a non-numeric port throws out of
            // buildCredentials.
            int proxyHostPort = Integer.valueOf(AgentConfig.get("proxy.host.port"));
            try {
                if (basicProxy) {
                    Credentials cred = new UsernamePasswordCredentials(proxyUser, proxyPass);
                    // Basic credentials are scoped to the proxy host and port only. The NTLM ones
                    // below apply to any scope and use this machine's host name as the workstation
                    // and proxy.domain as the domain.
                    credProv.setCredentials(new AuthScope(proxyHostName , proxyHostPort), cred);
                }

                else if (ntlmProxy) {
                    NTCredentials cred = new NTCredentials(proxyUser, proxyPass,
                            InetAddress.getLocalHost().getHostName(), proxyHostDomain);
                    credProv.setCredentials(AuthScope.ANY, cred);
                }
            } catch (Exception e) {
                // A failure here, such as getLocalHost throwing, is logged and the provider is
                // returned with whatever was set before it.
                VulLogger.info("Please confirm the proxy server information is correct");
            }
            return credProv;
        } else
            return null;
    }
}
