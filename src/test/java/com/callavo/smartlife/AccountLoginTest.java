/*
 * Drives LoginActivity against the server and checks where each login lands: an account with no
 * gateway goes to NotBindGatewayActivity, and one with two gateways goes to ChooseGatewayActivity.
 * The remember and auto-login choices are read back on a new login screen. A blank password and an
 * unanswered request each end in a dialog.
 */
package com.callavo.smartlife;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountLoginTest extends AccountSteps {
    @Test
    public void accountWithoutGatewayLandsOnNotBoundPage() throws Exception {
        String user = unique("nina");
        server.addAccount(user, "pass1234", user + "@example.com");
        // awaitNext gives the class name of the activity the login screen starts; the user name is
        // stored even with no gateway bound.
        assertEquals(NotBindGatewayActivity.class.getName(), awaitNext(logIn(user, "pass1234")));
        assertEquals(user, settings.getUserName());
    }

    @Test
    public void accountWithSeveralGatewaysLandsOnChooser() throws Exception {
        String user = unique("sam");
        server.addAccount(user, "pass1234", user + "@example.com");
        server.addGateway(user, newMac(), "", "", "Upstairs");
        server.addGateway(user, newMac(), "", "", "Downstairs");
        assertEquals(ChooseGatewayActivity.class.getName(), awaitNext(logIn(user, "pass1234")));
    }

    @Test
    public void rememberAccountAndAutoLoginAreKept() throws Exception {
        String user = unique("rita");
        server.addAccount(user, "pass1234", user + "@example.com");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.remember_account);
        click(login, R.id.auto_login);
        type(login, R.id.account_et, user);
        type(login, R.id.password_et, "pass1234");
        click(login, R.id.login_btn);
        awaitNext(login);
        assertEquals(user, settings.getRememberAccount());
        assertTrue(settings.isAutoLogin());

        // A second login screen reads the stored choices back: the account field is refilled and
        // both ticks carry the tag true.
        LoginActivity again = open(LoginActivity.class);
        assertEquals(user, ((EditText) again.findViewById(R.id.account_et)).getText().toString());
        assertEquals(true, again.findViewById(R.id.remember_iv).getTag());
        assertEquals(true, again.findViewById(R.id.auto_login_iv).getTag());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeSending() throws Exception {
        // A password of one space counts as empty.
        logIn(unique("emma"), " ");
        assertEquals(app.getString(R.string.account_password_is_empty), awaitDialogText());
    }

    @Test
    public void unansweredLoginEndsInTheTimeoutMessage() throws Exception {
        server.close();
        server = null; // the next test's startHost starts a new one
        logIn(unique("tim"), "pass1234");
        // Moves the main looper's clock 21 seconds ahead, so the login's wait runs out without a
        // real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(app.getString(R.string.mqtt_error_timeout), awaitDialogText());
    }
}
