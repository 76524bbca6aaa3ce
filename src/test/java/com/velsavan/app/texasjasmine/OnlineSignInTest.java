package com.velsavan.app.texasjasmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.velsavan.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineSignInTest {
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInOpensTheServicesTabWithTheAccountsServices() throws Exception {
        MainActivities main = AppFlow.signIn("demo@example.com", "Demo123!");

        assertEquals("services", main.getTabHost().getCurrentTabTag());
        ServicesActivity services = (ServicesActivity) main.getLocalActivityManager().getActivity("services");
        assertNotNull(services);
        ListView list = services.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(TorvoVia.session.currentSession != null);
    }
}
