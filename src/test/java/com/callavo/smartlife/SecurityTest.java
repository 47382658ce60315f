/*
 * Drives the security slides on the home page. Each test checks the resulting mode at the gateway,
 * in settings, and in both status texts. slide calls SlideView's seek-bar callbacks directly,
 * while drag sends real touch events so the view's own touch handling decides the outcome.
 * Positions are on a scale of 0 to 1000, where these tests use 900 to turn a mode on and 100 to
 * turn it off.
 */
package com.callavo.smartlife;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.callavo.smartlife.views.SlideView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SecurityTest extends GatewayTest {
    /** Drags the slide's thumb to the given place and lets go. */
    static void slide(SlideView slide, int progress) {
        slide.onStartTrackingTouch(slide);
        slide.setProgress(progress);
        slide.onStopTrackingTouch(slide);
    }

    /** A finger put down at the first place, moved through the others, and lifted at the last. */
    static void drag(SlideView slide, int... places) {
        long t = SystemClock.uptimeMillis();
        // Only the padded-in width is usable track, and y stays on the vertical middle of the
        // view.
        float x = 0, y = slide.getHeight() / 2f, width = slide.getWidth() - slide.getPaddingLeft() - slide.getPaddingRight();
        for (int i = 0; i < places.length; i++) {
            // Places are thousandths of the track: with a width of 500, place 280 gives
            // paddingLeft + 140.
            x = slide.getPaddingLeft() + width * places[i] / 1000;
            // Every event reuses the same time; the first is a press and the rest are moves.
            slide.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts where the last move left it.
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void awaitMode(HomePageActivity home, int text) throws Exception {
        // Both the security page text and the main panel text must show the mode before the wait
        // ends.
        await("the mode " + app.getString(text), () -> text(home.securePage.secureStatusText).equals(app.getString(text))
                && text(home.mainPanel.alertStatusText).equals(app.getString(text)));
    }

    @Test
    public void armAllThenDisarm() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        slide(home.securePage.allAlertSlide, 900);
        awaitMode(home, R.string.all_alert);
        assertEquals("A", gateway.mode());
        assertEquals("A", settings.getString("alert_status"));
        slide(home.securePage.allAlertSlide, 100);
        awaitMode(home, R.string.alert_clear_status);
        assertEquals("H", gateway.mode());
    }

    @Test
    public void jumpIntoTheTopBandLeavesTheSlideOff() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        drag(home.securePage.allAlertSlide, 100, 280, 950);
        // Moving from 100 through 280 straight to 950 is not accepted, and the slide stays at 100.
        assertEquals(100, home.securePage.allAlertSlide.getProgress());
    }

    @Test
    public void armAreaWarnsOfSensorsStillOpen() throws Exception {
        gatewayWith("80", "81");
        // The front-door sensor is already open before the area mode is armed.
        gateway.device(mac(1)).values.put("0500", "3");
        gateway.device(mac(1)).name = "Front door";
        HomePageActivity home = home();
        slide(home.securePage.areaAlertSlide, 900);
        awaitMode(home, R.string.area_alert);
        assertEquals("S", gateway.mode());
        // The warning dialog lists the open sensor's name on its first line.
        assertTrue(awaitDialogText().startsWith("Front door\n"));
    }

    @Test
    public void panicThenUnknownModeShowsClearedAndPanicCanBeSentAgain() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        slide(home.securePage.panicSlide, 900);
        awaitMode(home, R.string.panic_status);
        assertEquals("P", gateway.mode());
        // An SR reply with an unknown mode X is shown as cleared, and a later panic slide is sent
        // again.
        gateway.reply(new org.json.JSONObject().put("C", "SR").put("M", "X"));
        awaitMode(home, R.string.alert_clear_status);
        slide(home.securePage.panicSlide, 900);
        awaitMode(home, R.string.panic_status);
    }

    @Test
    public void distressCallSendsEmergencyAndCallsTheContact() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        settings.setSettingValue("emergent_contact", "0912345678");
        slide(home.securePage.distressSlide, 900);
        // The call intent is available right after the slide, before the emergency is seen at the
        // gateway.
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912345678", call.getDataString());
        // The emergency event carries the code EM and the current user.
        await("the emergency at the gateway", () -> !gateway.events().isEmpty()
                && "EM".equals(gateway.events().get(0).getString("E")) && user.equals(gateway.events().get(0).getString("U")));
    }

    @Test
    public void distressWithoutContactShowsNotice() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        slide(home.securePage.distressSlide, 900);
        // With no emergency contact set, the slide shows a notice instead of placing a call.
        assertEquals(app.getString(R.string.not_input_emergent_contact), awaitDialogText());
    }
}
