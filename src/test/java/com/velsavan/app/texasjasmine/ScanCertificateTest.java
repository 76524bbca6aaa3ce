/*
 * Checks that a service naming a self-signed certificate sends its scans over https and accepts
 * only a server that presents that certificate. Setup makes a "server" key pair with keytool and
 * serves TLS on port 8766 with it. It defines service 24, which names that certificate, and
 * service 25, which names a second, unrelated one; both belong to account 1. The first test scans
 * on service 24 and sees the scan recorded. The second scans on service 25 and gets the global
 * error with nothing recorded, because the server's certificate does not match the one that
 * service names.
 */
package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;

import com.velsavan.appserver.AppServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Services with their own trust (job 16): a service whose server has a self-signed certificate names that
 * certificate (selfSignedCert), and its scans go over https with it. The server stand-in listens with TLS too.
 * Client certificates (mutualAuthCert) come from the system's KeyChain, which the host does not have.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanCertificateTest {
    private AppServer server;

    @Before
    public void startServers() throws Exception {
        AppFlow.newProcess();
        server = AppServer.start();
        KeyStore keys = keyStore("server");
        // The factory must be opened with the same password keytool gave the key. Null trust
        // managers and a null random source in context.init take the defaults, since the listener
        // only has to present its own key.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret1".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        // Port 8766 must match the port in both services' baseurl values.
        server.listenTls(8766, context);
        // Both services point at the same listener, but service 25 names a certificate from a
        // separately made "other" store, so its https call meets a certificate it was not given.
        server.define("service.24.name=Secure\nservice.24.type=record\nservice.24.tag.baseurl=https://127.0.0.1:8766/svc/24/scan\n"
                + "service.24.tag.selfSignedCert=" + pem(keys) + "\n"
                + "service.25.name=Other trust\nservice.25.type=record\nservice.25.tag.baseurl=https://127.0.0.1:8766/svc/25/scan\n"
                + "service.25.tag.selfSignedCert=" + pem(keyStore("other")) + "\naccount.1.services=24,25");
    }

    /** A new key and self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private static KeyStore keyStore(String name) throws Exception {
        // Each call gets its own temp directory, so the "server" and "other" stores never write
        // the same file.
        File store = Files.createTempDirectory("tls").resolve(name + ".p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name,
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A non-zero exit means no store was written, so the test stops here instead of failing
        // later on load.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret1".toCharArray());
        }
        return keys;
    }

    /** The certificate as PEM text, with its line breaks escaped for the server's data format. */
    private static String pem(KeyStore keys) throws Exception {
        // Takes the first alias, which is the one pair keytool added. The MIME encoder wraps the
        // base64 at 64 characters with \n, the usual PEM line length.
        String der = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getCertificate(keys.aliases().nextElement()).getEncoded());
        // Every real newline becomes a backslash and n, so the whole certificate fits on one line
        // of the newline-separated definition text.
        return ("-----BEGIN CERTIFICATE-----\n" + der + "\n-----END CERTIFICATE-----").replace("\n", "\\n");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scansGoOverHttpsWithTheServicesOwnTrust() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Secure");
        // Waits until the service's trust managers exist before scanning, so the scan does not
        // race their setup.
        AppFlow.waitFor(() -> main.activeService.getTrustManagers() != null);

        ScanFlow.typeOnManualTab(main, "K-1");

        assertEquals("Scan recorded.", ScanFlow.text(ScanFlow.result("K-1")));
        // serviceId shows that the request reached service 24's path.
        assertEquals("24", server.scans().get(0).serviceId);
    }

    @Test
    public void aServerWithAnotherCertificateIsRefused() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");
        AppFlow.pickService(main, "Other trust");
        AppFlow.waitFor(() -> main.activeService.getTrustManagers() != null);

        ScanFlow.typeOnManualTab(main, "K-2");

        // With a certificate it was not given, the https call fails, so the dialog carries the
        // generic error title and the server records nothing.
        assertEquals(main.getString(R.string.global_error), ScanFlow.title(ScanFlow.result("K-2")));
        assertEquals(0, server.scans().size());
    }
}
