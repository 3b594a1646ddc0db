package com.garvatix.http;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory for connections that are asked to trust all certificates: every server
 * certificate chain is accepted without checks. Created once and shared.
 */
public class TrustAllSSLSocketFactory {

    private static SSLSocketFactory instance;

    private TrustAllSSLSocketFactory() {
    }

    public static synchronized SSLSocketFactory getInstance() throws Exception {
        if (instance == null) {
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {trustAll}, new SecureRandom());
            instance = context.getSocketFactory();
        }
        return instance;
    }
}
