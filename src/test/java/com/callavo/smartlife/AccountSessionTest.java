/*
 * Each test logs in with one gateway named Hall, ends the session one way and checks that the app
 * lands on LoginActivity. The NoGatewayStored variants empty the local gateway table first, so
 * those log-out paths run with nothing stored. The sub-account case sends the removal as a gateway
 * message on the broker. The removed flag it sets drives the notice on the home screen, and the
 * flag is cleared once the user is back at login.
 */
package com.callavo.smartlife;

import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.dialog.NoticeDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;

import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ends of a session: the drawer's log-out, the server's forced log-out, the removed sub-account. */
public class AccountSessionTest extends AccountSteps {
    @Test
    public void drawerLogsOut() throws Exception {
        logInWithGateway(unique("lou"), "pass1234");
        HomePageActivity home = open(HomePageActivity.class);
        // The drawer opens from the menu button, and the log-out goes on only through the
        // AskDialog's confirm button.
        click(home, R.id.menu);
        click(home, R.id.logout);
        click(awaitDialog(AskDialog.class), R.id.confirm);
        assertEquals(LoginActivity.class.getName(), awaitNext(home));
        // The home screen finishes itself, and the stored user name becomes an empty string rather
        // than staying set.
        assertTrue(home.isFinishing());
        assertFalse(settings.hasLoginState());
        assertEquals("", settings.getUserName());
    }

    @Test
    public void drawerLogsOutWithNoGatewayStored() throws Exception {
        logInWithGateway(unique("lon"), "pass1234");
        HomePageActivity home = open(HomePageActivity.class);
        // The gateways are cleared after the home screen is open, so it was built with a gateway
        // that the log-out no longer finds.
        DatabaseHelper.getInstance(app).clearGateway();
        click(home, R.id.menu);
        click(home, R.id.logout);
        click(awaitDialog(AskDialog.class), R.id.confirm);
        assertEquals(LoginActivity.class.getName(), awaitNext(home));
    }

    @Test
    public void serverForcesLogout() throws Exception {
        logInWithGateway(unique("fred"), "pass1234");
        HomePageActivity home = open(HomePageActivity.class);
        // The forced log-out is addressed by the Firebase token this app holds; the app answers
        // with the logout_alarm notice.
        server.forceLogout(FirebaseInstanceId.getInstance().getToken());
        assertEquals(app.getString(R.string.logout_alarm), awaitDialogText());
        click(awaitDialog(NoticeDialog.class), R.id.confirm);
        assertEquals(LoginActivity.class.getName(), awaitNext(home));
        assertFalse(settings.hasLoginState());
    }

    @Test
    public void serverForcesLogoutWithNoGatewayStored() throws Exception {
        logInWithGateway(unique("fron"), "pass1234");
        HomePageActivity home = open(HomePageActivity.class);
        DatabaseHelper.getInstance(app).clearGateway();
        server.forceLogout(FirebaseInstanceId.getInstance().getToken());
        assertEquals(app.getString(R.string.logout_alarm), awaitDialogText());
        click(awaitDialog(NoticeDialog.class), R.id.confirm);
        assertEquals(LoginActivity.class.getName(), awaitNext(home));
    }

    @Test
    public void removedSubAccountIsToldAndLoggedOut() throws Exception {
        String user = unique("rob");
        String mac = logInWithGateway(user, "pass1234");
        // Sends on BROKER as the gateway with this MAC, to the topic that gateway's accounts
        // listen on.
        GatewayStandIn gateway = new GatewayStandIn(BROKER, mac);
        try {
            // The owner's phone takes this account off the gateway.
            gateway.send("MPlace/G08_GW/" + mac, new JSONObject().put("C", "RM").put("MA", mac).put("AC", user));
            // Polls until the settings record the removal, so the message has been handled before
            // the gateway connection closes.
            await("the removal", settings::isRemoved);
        } finally {
            // The connection is closed in finally, so a failed wait leaves no connection open for
            // later tests.
            gateway.close();
        }
        open(HomePageActivity.class);
        // The removed flag set above makes the newly opened home screen show sub_account_remove.
        assertEquals(app.getString(R.string.sub_account_remove), awaitDialogText());
        click(awaitDialog(NoticeDialog.class), R.id.confirm);
        assertFalse(settings.hasLoginState());
        // A new LaunchActivity goes to LoginActivity, and by then the removed flag is cleared.
        assertEquals(LoginActivity.class.getName(), awaitNext(open(LaunchActivity.class)));
        assertFalse(settings.isRemoved());
    }
}
