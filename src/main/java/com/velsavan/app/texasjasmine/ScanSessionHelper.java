/*
 * Prepares TLS trust material and a client certificate for HTTPS connections, and serves one
 * certificate chain and private key to the TLS layer as a key manager. startKeyChainSetup runs a
 * KeyChainChooser on a background thread, which fills in trust managers from
 * settings.selfSignedCert and key managers from the KeyChain alias in settings.mutualAuthCert,
 * each only while the settings hold none. If the key managers are still missing after loading, the
 * user is asked to pick a key, and a picked alias reruns the same setup on a new thread.
 * applySslContext then installs the given managers on an HttpsURLConnection through a fresh TLS
 * context.
 */
package com.velsavan.app.texasjasmine;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * The client alias is fixed whatever key types or issuers the server asks for, the chain and key
 * lookups ignore their alias argument, and the server-side and alias-listing calls throw
 * UnsupportedOperationException.
 */
public class ScanSessionHelper extends X509ExtendedKeyManager {

    private static class KeyChainChooser implements Runnable, KeyChainAliasCallback {

        /**
         * Limits the key picker to the first load attempt of this chooser; reruns started from
         * alias() find it already false.
         */
        boolean requested = true;

		Activity activity;
        AppSettings settings;
        String alias;

        KeyChainChooser(Activity activity, AppSettings settings) {
            this.activity = activity;
            this.settings = settings;
			this.alias = settings.mutualAuthCert;
        }
        private void loadKeyManagers(){

            try {
                // fromKeyChain makes blocking KeyChain calls, which is why the chooser runs on its
                // own thread and not the UI thread.
                ScanSessionHelper sscMutAuth = ScanSessionHelper.fromKeyChain(activity, alias);
                settings.setKeyManagers(new ScanSessionHelper[]{sscMutAuth});
            } catch (CertificateException e) {
                Log.e("readr", "Trouble with MutualAuthKeyManagers for alias '" + alias + "'", e);
            }

            // The picker is offered only when no key managers are stored after the attempt above.
            if (requested && settings.getKeyManagers() == null) {
                requested = false;
                // The picker is shown from the UI thread, preselects settings.mutualAuthCert and is
                // limited to RSA and DSA keys.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KeyChain.choosePrivateKeyAlias(activity, KeyChainChooser.this, new String[]{"RSA", "DSA"}, null, null, -1, settings.mutualAuthCert);
                    }
                });
            }

        }

        private void loadTrustManagers(){
            // createTrustManagers returns null on any failure, and that null is passed on to the
            // settings as is.
            settings.setTrustManagers(createTrustManagers(settings.selfSignedCert));
        }

        @Override
		public void alias(String alias) {
			// A null alias means the user picked nothing, so nothing is retried. A chosen alias
			// replaces this.alias only; settings.mutualAuthCert is left as it was.
			if (alias != null) {
				this.alias = alias;
				new Thread(this).start();
			}
		}

        @Override
        public void run(){

            // Each kind of manager is loaded only when its setting is given and nothing is stored
            // yet, so a rerun after a picked alias skips what already succeeded.
            if (settings.selfSignedCert != null){
                if (settings.getTrustManagers() == null){
                    loadTrustManagers();
                }
            }

            // This checks settings.mutualAuthCert rather than this.alias, so a picked alias is
            // only used while mutualAuthCert is non-null.
            if (settings.mutualAuthCert != null){
                if (settings.getKeyManagers() == null){
                    loadKeyManagers();
                }
            }

        }
    }

    /**
     * "installed" selects the device CA store, "ALL" (any case) returns the platform default trust
     * managers directly, and any other text is parsed as one certificate placed alone in an empty
     * store of the default type; any exception gives null.
     */
    static TrustManager[] createTrustManagers(String source) {

        try {

            String type = KeyStore.getDefaultType();
            X509Certificate certAsCert = null;
            if ("installed".equalsIgnoreCase(source))
                type = "AndroidCAStore";
            else if ("ALL".equalsIgnoreCase(source)) {
                TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                defaultFactory.init((KeyStore) null);
                return defaultFactory.getTrustManagers();
            }
            else
                certAsCert = parseCertificate(source);

            KeyStore trustKeyStore = KeyStore.getInstance(type);
            // load(null, null) initialises the store without a stream: empty for the default type,
            // holding the installed CAs for AndroidCAStore.
            trustKeyStore.load(null, null);
            if (certAsCert != null)
                trustKeyStore.setCertificateEntry(certAsCert.getSubjectX500Principal().getName(), certAsCert);

            TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustMgrFactory.init(trustKeyStore);

            return trustMgrFactory.getTrustManagers();

        } catch (Exception e) {

            Log.e("readr","Trouble creatingTrustManagers", e);
            return null;

        }

    }

    /**
     * Every KeyChain failure, including interruption, and a missing chain or key all surface as
     * CertificateException, so callers handle one exception type.
     */
    public static  ScanSessionHelper fromKeyChain(Context context, String alias) throws CertificateException {

        X509Certificate[] chain;
        try {
            // retrieve certificates from key chain.
            chain = KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException e) {
            throw new CertificateException(e);
        } catch (InterruptedException e) {
            throw new CertificateException(e);
        }

        PrivateKey key;
        try {
            // retrieve private key from key chain.
            key = KeyChain.getPrivateKey(context, alias);
        } catch (KeyChainException e) {
            throw new CertificateException(e);
        } catch (InterruptedException e) {
            throw new CertificateException(e);
        }

        // make sure these objects exist
        if (chain == null || key == null)
            throw new CertificateException("Can't access certificate from keystore for alias '" + alias + "'.");

        return new ScanSessionHelper(alias, chain, key);

    }

    private static X509Certificate parseCertificate(String certificateText) {

        X509Certificate certificate = null;
        ByteArrayInputStream bis = null;
        try {
            CertificateFactory  certFactory = CertificateFactory.getInstance("X.509");
            // The text is read as UTF-8 bytes of an encoded certificate; any failure is logged and
            // gives null, which createTrustManagers treats as no certificate.
            bis = new ByteArrayInputStream(certificateText.getBytes("UTF-8"));
            certificate = (X509Certificate) certFactory.generateCertificate(bis);
        } catch (Exception e) {
            Log.e("readr","Issue generatingCertificate", e);
        } finally {
            if (bis != null)
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return certificate;

    }

    static void startKeyChainSetup(Activity activity, AppSettings settings){
        new Thread(new KeyChainChooser(activity, settings)).start();
    }

    static void applySslContext(HttpURLConnection connection, KeyManager[] kms, TrustManager[] tms) {

        // Plain HTTP connections and calls with both arrays null keep the connection's default
        // socket factory; a failed context setup is only logged and also keeps the default.
        if (kms != null || tms != null) {
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection secured = (HttpsURLConnection) connection;
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(kms, tms, null);
                    secured.setSSLSocketFactory(context.getSocketFactory());
                } catch (Exception e) {
                    Log.e("readr","Error setting up the SSL context!",e);
                }
            }
        }

    }

    private final String alias;
    private final X509Certificate[] chain;
    private final PrivateKey key;

    private ScanSessionHelper(String alias, X509Certificate[] chain, PrivateKey key) {
        this.alias = alias;
        this.chain = chain;
        this.key = key;
    }

    @Override
    public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket) {
        return alias;
    }

    @Override
    public final String chooseServerAlias(String s, Principal[] principals, Socket socket) {
        throw new UnsupportedOperationException();
    }

    @Override
    public X509Certificate[] getCertificateChain(String s) {
        return chain;
    }

    @Override
    public final String[] getClientAliases(String s, Principal[] principals) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PrivateKey getPrivateKey(String s) {
        return key;
    }

    @Override
    public final String[] getServerAliases(String s, Principal[] principals) {
        throw new UnsupportedOperationException();
    }
}
