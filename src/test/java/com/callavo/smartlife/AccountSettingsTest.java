/*
 * Checks the account screens of a session logged in with one gateway named Hall. On
 * SettingAccountActivity these are the gateway name, the link to JoinSubAccountActivity, the
 * emergency number, the vibration and sound switches and the temperature unit. The mail is shown
 * and changed on both SettingAccountActivity and PersonalInfoActivity, each time through the same
 * edit box and a PasswordDialog. The temperature wheel is moved by real touch events and drawn
 * frames, so its scroll ends and sets the chosen item as it would on a screen.
 */
package com.callavo.smartlife;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.dialog.PasswordDialog;
import com.callavo.smartlife.dialog.WheelDialog;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AccountSettingsTest extends AccountSteps {
    /**
     * Reads the text of a view on a screen; the cast fails if that id is not a TextView.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the item below the wheel's centre, then draws frames as the screen would while it scrolls. */
    static void tapItemBelowCentre(View wheel) {
        long time = SystemClock.uptimeMillis();
        // Down and up fall at one point, 10 ms apart, so the wheel takes them as a tap, not a
        // drag. Five sixths of the height lies below the centre item: on a 300-pixel wheel the tap
        // is at 250, under the middle third that ends at 200.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() * 5f / 6;
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        View root = wheel.getRootView();
        // The wheel's scroll moves only as it is drawn, so each of the 30 steps advances the clock
        // 20 ms and draws the whole view tree, 600 ms in all.
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(screen);
        }
    }

    @Test
    public void accountSettingsScreenKeepsItsSettings() throws Exception {
        String mac = logInWithGateway(unique("ada"), "pass1234");
        SettingAccountActivity screen = open(SettingAccountActivity.class);
        assertEquals("Hall", text(screen, R.id.gateway_name));
        // Waits for the answer to the request the screen sent when it opened, so the later steps
        // start after it.
        awaitAnswer();
        click(screen, R.id.join_sub_account);
        // get reads JoinSubAccountActivity's static groupId; the screen passes the gateway's MAC
        // as the group.
        assertEquals(mac, get(JoinSubAccountActivity.class, null, "groupId"));

        click(screen, R.id.phone_num);
        type(screen, R.id.edit_text, "0912345678");
        click(screen, R.id.edit_confirm);
        assertEquals("0912345678", settings.getString("emergent_contact"));
        assertEquals("0912345678", text(screen, R.id.phone_num));

        // Each click flips its switch, and one click leaves both false, so both start switched on.
        click(screen, R.id.is_vibration);
        click(screen, R.id.is_sound);
        assertFalse(settings.getBooleanSetting("is_vibration"));
        assertFalse(settings.getBooleanSetting("is_sound"));

        click(screen, R.id.temperature_layout);
        WheelDialog wheel = awaitDialog(WheelDialog.class);
        // One item below the starting unit is fahrenheit, which the two checks below show as saved
        // and displayed.
        tapItemBelowCentre(wheel.findViewById(R.id.luck_wheel));
        click(wheel, R.id.confirm);
        // Runs the main looper's pending tasks, so the confirmed unit is saved and shown before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.fahrenheit), settings.getTemperatureUnit());
        assertEquals(app.getString(R.string.fahrenheit), text(screen, R.id.temperature_txt));
    }

    @Test
    public void mailIsChangedOnTheAccountSettingsScreen() throws Exception {
        String user = unique("bea");
        logInWithGateway(user, "pass1234");
        SettingAccountActivity screen = open(SettingAccountActivity.class);
        awaitAnswer();
        click(screen, R.id.edit_mail);
        // no-mail is not a mail address: the notice reads check_mail plus a newline, and it is
        // closed before the valid change.
        type(screen, R.id.edit_text, "no-mail");
        click(screen, R.id.edit_confirm);
        assertEquals(app.getString(R.string.check_mail) + "\n", awaitDialogText());
        click(awaitDialog(NoticeDialog.class), R.id.confirm);

        changeMail(screen, "bea.new@example.com");
        assertEquals("bea.new@example.com", server.mail(user));
        assertEquals("bea.new@example.com", settings.getUserMail());
    }

    @Test
    public void personalInfoShowsTheAccountAndChangesItsMail() throws Exception {
        String user = unique("cy");
        logInWithGateway(user, "pass1234");
        PersonalInfoActivity info = open(PersonalInfoActivity.class);
        // The screen shows the account, the mail that logInWithGateway seeded, and the gateway
        // Hall.
        assertEquals(user, text(info, R.id.user_account));
        assertEquals(user + "@example.com", text(info, R.id.user_email));
        assertEquals("Hall", text(info, R.id.gateway_name));

        changeMail(info, "cy.new@example.com");
        assertEquals("cy.new@example.com", server.mail(user));
    }

    /** Edits the mail on a screen that offers it, confirms with the password, waits for it shown. */
    private void changeMail(Activity screen, String mail) throws Exception {
        click(screen, R.id.edit_mail);
        type(screen, R.id.edit_text, mail);
        click(screen, R.id.edit_confirm);
        // The change asks for the account's password first; both callers logged in with pass1234.
        PasswordDialog password = awaitDialog(PasswordDialog.class);
        type(password, R.id.ed_password, "pass1234");
        click(password, R.id.confirm);
        // Polls the screen's user_email until it shows the new mail, so the callers' checks run
        // after the change is shown.
        await("the new mail shown", () -> text(screen, R.id.user_email).equals(mail));
    }
}
