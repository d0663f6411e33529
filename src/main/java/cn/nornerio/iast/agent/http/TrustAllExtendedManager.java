/*
 * An X509ExtendedTrustManager whose client and server check methods, in the plain, Socket and
 * SSLEngine forms, all return without examining the chain or the auth type, so none of them ever
 * throws a CertificateException. getAcceptedIssuers returns null rather than an array.
 */
package cn.nornerio.iast.agent.http;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

public final class TrustAllExtendedManager extends X509ExtendedTrustManager {

    public final void checkClientTrusted(X509Certificate[] certificate, String str) {
    }

    public final void checkServerTrusted(X509Certificate[] certificates, String str) {
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    public final void checkClientTrusted(X509Certificate[] chain,
                                   String authType, Socket socket) {
    }

    public final void checkClientTrusted(X509Certificate[] chain,
                                   String authType, SSLEngine engine) {
    }

    public final void checkServerTrusted(X509Certificate[] chain,
                                   String authType, Socket socket) {
    }

    public final void checkServerTrusted(X509Certificate[] chain,
                                   String authType, SSLEngine engine) {
    }

}
