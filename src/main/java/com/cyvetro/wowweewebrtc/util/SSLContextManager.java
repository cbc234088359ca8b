package com.cyvetro.wowweewebrtc.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.cyvetro.wowweewebrtc.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS settings for the app's server connections. The server certificates bundled as
 * res/raw/production are trusted; when that resource holds no readable X.509 certificate, the
 * system's trusted certificates are used instead. Nothing here opens a connection, so it is safe
 * to call before plain http requests too.
 */
public class SSLContextManager {

    /**
     * A trust manager factory set up with the bundled certificates, or with the system's when
     * there are none.
     */
    public static TrustManagerFactory getTrustManager(Context context) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // a null key store means the system's trusted certificates
            tmf.init(loadBundledCertificates(context));
            return tmf;
        } catch (GeneralSecurityException e) {
            // the platform's default algorithm is always available
            throw new RuntimeException(e);
        }
    }

    /**
     * A TLS context that trusts what getTrustManager(context) trusts.
     */
    public static SSLContext getSSLContext(Context context) {
        return getSSLContext(context, getTrustManager(context));
    }

    /**
     * A TLS context that trusts what tmf trusts, with no client certificate.
     */
    public static SSLContext getSSLContext(Context context, TrustManagerFactory tmf) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            // TLS is always available
            throw new RuntimeException(e);
        }
    }

    /**
     * Null when res/raw/production cannot be read as one or more certificates.
     */
    private static KeyStore loadBundledCertificates(Context context) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(R.raw.production);
            Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
            if (certificates.isEmpty())
                return null;

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            int i = 0;
            for (Certificate certificate : certificates) {
                keyStore.setCertificateEntry("production" + i, certificate);
                i++;
            }
            return keyStore;
        } catch (Resources.NotFoundException e) {
            Log.d("webrtc", "SSLContextManager: no bundled certificate, using the system's");
        } catch (GeneralSecurityException e) {
            Log.d("webrtc", "SSLContextManager: bundled certificate unreadable, using the system's: " + e);
        } catch (IOException e) {
            Log.d("webrtc", "SSLContextManager: bundled certificate unreadable, using the system's: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
