/*
 * Exercises log-in against the account server: success with one gateway, a wrong password, and a
 * broker port with nothing listening. logIn drives the login screen, and awaitNext or
 * awaitDialogText report where it went.
 */
package com.callavo.smartlife;

import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    @Test
    public void accountWithOneGatewayLandsOnHomePage() throws Exception {
        server.addAccount("olga", "pass1234", "olga@example.com");
        server.addGateway("olga", "00124B0001A2B3C4", "00ACCCD11BA5CDB2", "AA:BB:CC:DD:EE:01", "Home");
        LoginActivity login = logIn("olga", "pass1234");
        assertEquals(HomePageActivity.class.getName(), awaitNext(login));
        // The first MAC passed to addGateway is the one kept as the session's gateway MAC.
        assertEquals("00124B0001A2B3C4", settings.getGatewayMac());
        assertEquals("olga@example.com", settings.getUserMail());
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        server.addAccount("wes", "right123", "wes@example.com");
        logIn("wes", "wrong123");
        // The error dialog shows the generic text followed by the code in parentheses, (1) in this
        // case.
        assertEquals(app.getString(R.string.mqtt_error_generic) + " (1)", awaitDialogText());
    }

    @Test
    public void aRetriedConnectionLeavesOneServiceBinding() throws Exception {
        // Opening and then closing a server socket yields a local port with nothing listening, so
        // every connection attempt fails and the app retries.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        settings.setBrokerUrl("tcp://127.0.0.1:" + closed.getLocalPort());
        logIn("olga", "pass1234");
        // Bound plus unbound connections reaching two means at least one retry has bound the
        // service again.
        await("the second connection", () -> shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size() >= 2);
        // Only one connection stays bound after the retries, so each retry releases the previous
        // binding.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
