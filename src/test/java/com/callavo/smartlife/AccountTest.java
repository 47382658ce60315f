/*
 * Covers the account forms: registration, the forgotten-password reset, the change of password,
 * and the checks that refuse bad input before anything is sent. Results are read from the password
 * and mail the server stores and from the local settings. For registration they also come from the
 * requests a second listener collects on the server topic. The input-check test also asserts that
 * no request is pending and that no account was made for its name.
 */
package com.callavo.smartlife;

import android.app.Dialog;

import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.mqtt.MqttHelper;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AccountSteps {
    @Test
    public void registerCreatesTheAccountAndAsksToVerifyItsMail() throws Exception {
        // The listener starts before the form is sent, so the verify_mail request cannot go by
        // unseen.
        List<JSONObject> requests = listenToServerTopic();
        String user = unique("reg");
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.account, user);
        type(register, R.id.password, "pass1234");
        type(register, R.id.password_check, "pass1234");
        type(register, R.id.email, user + "@example.com");
        click(register, R.id.confirm);
        // A new account has no gateway, so registering leads to NotBindGatewayActivity as a login
        // would.
        assertEquals(NotBindGatewayActivity.class.getName(), awaitNext(register));
        assertEquals("pass1234", server.password(user));
        assertEquals(user + "@example.com", server.mail(user));
        // Polls the collected requests for one whose T is verify_mail and whose E is the new
        // account's mail.
        await("verify_mail", () -> requests.stream().anyMatch(r -> r.optString("T").equals("verify_mail")
                && r.optString("E").equals(user + "@example.com")));
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        String user = unique("fay");
        server.addAccount(user, "old12345", user + "@example.com");
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class);
        type(forget, R.id.email, user + "@example.com");
        click(forget, R.id.confirm);
        assertEquals(app.getString(R.string.send_new_password_for_mail), awaitDialogText());
        // Once the notice shows, the server's password for the account no longer matches old12345.
        assertNotEquals("old12345", server.password(user));
        click(awaitDialog(NoticeDialog.class), R.id.confirm);
        // Confirming the notice finishes the forgotten-password screen.
        assertTrue(forget.isFinishing());
    }

    @Test
    public void passwordIsChanged() throws Exception {
        String user = unique("max");
        logInWithGateway(user, "old12345");
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
        type(modify, R.id.old_password, "old12345");
        type(modify, R.id.new_password, "new12345");
        type(modify, R.id.new_password_check, "new12345");
        click(modify, R.id.confirm);
        assertEquals(app.getString(R.string.modify_password_success), awaitDialogText());
        // The server and the local settings both hold the new password after the success notice.
        assertEquals("new12345", server.password(user));
        assertEquals("new12345", settings.getUserPassword());
    }

    @Test
    public void formsRefuseEmptyOrMismatchedFields() throws Exception {
        String user = unique("bad");
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.account, user);
        type(register, R.id.password, "pass1234");
        // Mismatched passwords and a malformed mail go in together; one dialog text names both
        // problems.
        type(register, R.id.password_check, "pass4321");
        type(register, R.id.email, "not-a-mail");
        click(register, R.id.confirm);
        String text = awaitDialogText();
        assertTrue(text, text.contains(app.getString(R.string.check_mail)));
        assertTrue(text, text.contains(app.getString(R.string.password_not_qualified)));

        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
        // The old password is left empty and the two new ones differ, so the dialog again names
        // both problems.
        type(modify, R.id.new_password, "new12345");
        type(modify, R.id.new_password_check, "new1234");
        click(modify, R.id.confirm);
        text = awaitDialogText();
        assertTrue(text, text.contains(app.getString(R.string.input_old_password)));
        assertTrue(text, text.contains(app.getString(R.string.password_not_qualified)));
        // publishCallback still null shows that neither form sent a request, and the server has no
        // password for the name that never registered.
        assertNull("nothing was sent", get(MqttHelper.class, NhrApp.getDataStore(), "publishCallback"));
        assertNull(server.password(user));
    }
}
