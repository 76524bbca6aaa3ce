package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velsavan.appserver.AppServer;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A username "name::::env[::::port]" signs in at the environment's host. The host's name service
 * (this JVM's hosts file) puts the environments' host names on this machine, where the stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginEnvironmentTest {

    @BeforeClass
    public static void environmentHostsOnThisMachine() throws Exception {
        Path hosts = Paths.get("target/environment-hosts");
        Files.write(hosts, "127.0.0.1 localhost dev stage\n".getBytes());
        // InetAddress reads this property when it sets up its name service, so it only takes
        // effect if no lookup has run yet in this JVM; the check at the start of the test reports
        // when it did not.
        System.setProperty("jdk.net.hosts.file", hosts.toAbsolutePath().toString());
    }

    @Test
    public void aUsernameWithEnvironmentAndPortSignsInThereWithTheBareName() throws Exception {
        assertTrue("the hosts file must be in force", InetAddress.getByName("dev").isLoopbackAddress());
        // The port matches the one given in the username typed below.
        AppServer dev = AppServer.start(8766);
        try {
            TorvoVia login = AppFlow.typeAndSignIn("demo@example.com::::dev::::8766", "Demo123!");

            assertNotNull(AppFlow.nextStarted(login));
            // The env and port parts are stripped, and only the bare name is sent.
            assertEquals("demo@example.com", TorvoVia.session.requestParams.get("username"));
        } finally {
            dev.stop();
        }
    }

    @Test
    public void onlyAKnownEnvironmentRewritesTheFirstHostLabel() {
        // "stage" with port 9000 replaces the first host label "api" and adds ":9000"; "d" without
        // a port changes only the label; "prod" leaves both the username and the URL untouched; a
        // plain name changes nothing.
        assertArrayEquals(new String[] { "jo", "https://stage.example.com:9000/a/login" },
                TorvoVia.rewriteUrlForEnv("jo::::stage::::9000", "https://api.example.com/a/login"));
        assertArrayEquals(new String[] { "jo", "https://d.example.com/login" },
                TorvoVia.rewriteUrlForEnv("jo::::d", "https://api.example.com/login"));
        assertArrayEquals(new String[] { "jo::::prod", "https://api.example.com/login" },
                TorvoVia.rewriteUrlForEnv("jo::::prod", "https://api.example.com/login"));
        assertArrayEquals(new String[] { "jo", "https://api.example.com/login" },
                TorvoVia.rewriteUrlForEnv("jo", "https://api.example.com/login"));
    }
}
