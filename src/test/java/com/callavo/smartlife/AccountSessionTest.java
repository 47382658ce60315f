package com.callavo.smartlife;

import android.content.Context;

import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.dialog.NoticeDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ends of a session: the drawer's log-out, the server's forced log-out, the removed sub-account. */
public class AccountSessionTest extends AccountSteps {
    @Test
    public void drawerLogsOut() throws Exception {
        logInWithGateway(unique("lou"), "pass1234");
        HomePageActivity home = open(HomePageActivity.class);
        click(home, R.id.menu);
        click(home, R.id.logout);
        click(awaitDialog(AskDialog.class), R.id.confirm);
        assertEquals(LoginActivity.class.getName(), awaitNext(home));
        assertTrue(home.isFinishing());
        assertFalse(settings.hasLoginState());
        assertEquals("", settings.getUserName());
    }

    @Test
    public void serverForcesLogout() throws Exception {
        logInWithGateway(unique("fred"), "pass1234");
        HomePageActivity home = open(HomePageActivity.class);
        server.forceLogout(FirebaseInstanceId.getInstance().getToken());
        assertEquals(app.getString(R.string.logout_alarm), awaitDialogText());
        click(awaitDialog(NoticeDialog.class), R.id.confirm);
        assertEquals(LoginActivity.class.getName(), awaitNext(home));
        assertFalse(settings.hasLoginState());
    }

    @Test
    public void removedSubAccountIsToldAndLoggedOut() throws Exception {
        logInWithGateway(unique("rob"), "pass1234");
        // The server's flag, as AppSettings.isRemoved reads it; nothing in the app writes it.
        app.getSharedPreferences("smartlife_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("is_removed", true).commit();
        open(HomePageActivity.class);
        assertEquals(app.getString(R.string.sub_account_remove), awaitDialogText());
        click(awaitDialog(NoticeDialog.class), R.id.confirm);
        assertFalse(settings.hasLoginState());
    }
}
