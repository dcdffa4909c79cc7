/*
 * Launches the app, waits for the welcome screen, and then checks that the stored connection
 * settings (host, IMAP port, login, VMG URL) match what the host's server reports and that the
 * state is NEW.
 */
package com.motorola.visualvoicemail.receivers;

import static org.junit.Assert.assertEquals;

import com.motorola.visualvoicemail.VvmHost;
import com.motorola.visualvoicemail.ui.WelcomeScreenActivity;
import com.motorola.visualvoicemail.utils.VvmSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(VvmHost.NewProcessRunner.class)
public class ActivationTest {
    private VvmHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void statusSmsAnswerStoresTheServerAndOpensTheWelcomeScreen() throws Exception {
        host = new VvmHost();
        host.launch();
        host.waitFor(WelcomeScreenActivity.class);

        assertEquals("imap.vvm-host.example", VvmSettings.getHost(host.app));
        // The port and VMG URL are read back from the server object rather than written out, so
        // these checks hold whatever values the server was started with.
        assertEquals(host.server.getImapPort(), VvmSettings.getPort(host.app));
        assertEquals(VvmHost.USER + "@vvm-login.example", VvmSettings.getLogin(host.app));
        assertEquals(host.server.getVmgUrl(), VvmSettings.getVmgUrl());
        assertEquals(VvmSettings.VVMState.NEW, VvmSettings.getState(host.app));
    }
}
