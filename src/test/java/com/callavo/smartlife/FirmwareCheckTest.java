/*
 * Opens CheckUpdateActivity for a logged-in user whose gateway reports version 1.0.0, and checks
 * the versions and release notes it shows. It then checks that the upgrade button sends an FTP
 * upgrade command to that gateway's topic, which a GatewayCommands listener records. The listener
 * is closed after each test.
 */
package com.callavo.smartlife;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FirmwareCheckTest extends AppTest {
    GatewayManageTest.GatewayCommands gateway;

    @After
    public void closeGateway() {
        if (gateway != null) {
            gateway.close();
        }
    }

    String text(CheckUpdateActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void newFirmwareIsShownAndUpgradeGoesToTheGateway() throws Exception {
        GatewayManageTest.session(settings, "fw-pia", "00124B00FF0000A1");
        settings.setGatewayVersion("1.0.0");
        gateway = new GatewayManageTest.GatewayCommands("00124B00FF0000A1");
        CheckUpdateActivity check = open(CheckUpdateActivity.class);
        await("the new version", () -> text(check, R.id.new_version).equals(
                app.getString(R.string.gateway_new) + server.firmwareVersion));
        assertEquals(app.getString(R.string.gateway_now) + "1.0.0", text(check, R.id.now_version));
        assertEquals("Faster pairing", text(check, R.id.update_content).trim());
        check.findViewById(R.id.now_update).performClick();
        await("UG at the gateway", () -> gateway.received.contains("{\"C\":\"UG\",\"M\":\"FTP\"}"));
    }
}
