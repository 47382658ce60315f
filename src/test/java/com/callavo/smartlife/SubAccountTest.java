/*
 * Covers adding a sub-account by QR code. The sub-account shows its code on ShowQRCodeActivity,
 * the owner scans it on JoinSubAccountActivity and confirms with a password, and the server then
 * records the sub-account. code turns the displayed bitmap back into a BitMatrix that showToCamera
 * can feed to the scanner. dialogWith finds the showing dialog that holds a given view.
 * ownerWithGateway, logInOwner, openJoinScreen and scanAndConfirm chain into the owner's side of
 * the flow, in that order.
 */
package com.callavo.smartlife;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavo.smartlife.dialog.BusyDialog;
import com.callavo.smartlife.objs.QrCodeGenerator;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import standin.MqttStandIn;

import static com.callavo.smartlife.GatewayScanTest.showToCamera;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SubAccountTest extends AppTest {

    /** The QR image as a code with a white margin around it. */
    static BitMatrix code(Bitmap image) {
        // The margin is an eighth of the width on each side: a 200-pixel image gets 25 pixels,
        // giving a 250 by 250 matrix with a white border.
        int w = image.getWidth(), h = image.getHeight(), margin = w / 8;
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        BitMatrix code = new BitMatrix(w + 2 * margin, h + 2 * margin);
        // Pixel i sits at column i % w and row i / w; only pixels that are exactly black are set,
        // and everything else stays white.
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == Color.BLACK) {
                code.set(i % w + margin, i / w + margin);
            }
        }
        return code;
    }

    /** The showing dialog that holds the view, shown last. */
    static Dialog dialogWith(int viewId) {
        // The loop keeps overwriting, so the last showing match wins, and null is returned when no
        // dialog holds the view.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                found = dialog;
            }
        }
        return found;
    }

    void logInOwner(String owner) throws Exception {
        // Every owner created by ownerWithGateway has the password owner123.
        assertEquals(HomePageActivity.class.getName(), awaitNext(logIn(owner, "owner123")));
    }

    /** The gateway's add button on the management screen opens the scanner. */
    JoinSubAccountActivity openJoinScreen() throws Exception {
        GatewayManageActivity manage = open(GatewayManageActivity.class);
        await("the gateway list", () -> manage.views.adapter.getCount() == 1);
        // The list holds the owner's single gateway, so row 0 carries its add button.
        manage.views.adapter.getView(0, null, manage.views.listView).findViewById(R.id.add_sub_account).performClick();
        assertEquals(JoinSubAccountActivity.class.getName(), awaitNext(manage));
        return open(JoinSubAccountActivity.class);
    }

    String scanAndConfirm(JoinSubAccountActivity join, BitMatrix code, String password) throws Exception {
        showToCamera(join, code);
        await("the password dialog", () -> dialogWith(R.id.ed_password) != null);
        Dialog dialog = dialogWith(R.id.ed_password);
        ((EditText) dialog.findViewById(R.id.ed_password)).setText(password);
        dialog.findViewById(R.id.confirm).performClick();
        // The result is the text of the notice dialog that follows the confirm.
        return awaitDialogText();
    }

    void ownerWithGateway(String owner, String gateway) {
        server.addAccount(owner, "owner123", owner + "@example.com");
        // The second MAC is the gateway MAC with "2" appended, and the gateway is named Home.
        server.addGateway(owner, gateway, gateway + "2", "AABBCC000000", "Home");
    }

    @Test
    public void myQrLetsTheOwnerAddMeAsSubAccount() throws Exception {
        ownerWithGateway("own-eve", "00124B00DD0000E1");
        server.addAccount("sub-dora", "dora1234", "dora@example.com");
        LoginActivity login = logIn("sub-dora", "dora1234");
        // An account with no gateway lands on NotBindGatewayActivity rather than the home page.
        assertEquals(NotBindGatewayActivity.class.getName(), awaitNext(login));
        NotBindGatewayActivity landing = open(NotBindGatewayActivity.class);
        landing.findViewById(R.id.sub_account).performClick();
        assertEquals(ShowQRCodeActivity.class.getName(), awaitNext(landing));
        ImageView shown = open(ShowQRCodeActivity.class).findViewById(R.id.qrcode);
        await("my QR", () -> shown.getDrawable() != null);
        // The shown bitmap is turned back into a matrix, so the owner scans exactly what the
        // sub-account's screen displays.
        BitMatrix myQr = code(((BitmapDrawable) shown.getDrawable()).getBitmap());

        logInOwner("own-eve");
        assertEquals(app.getString(R.string.join_sub_account_success), scanAndConfirm(openJoinScreen(), myQr, "owner123"));
        assertEquals(Collections.singletonList("sub-dora"), server.subAccounts("00124B00DD0000E1"));
    }

    @Test
    public void wrongPasswordAndUnissuedTokenAreRefused() throws Exception {
        ownerWithGateway("own-fay", "00124B00DD0000F1");
        // The code is made by the app's own generator, but its payload was never issued by the
        // server.
        BitMatrix forged = code(new QrCodeGenerator(app).createQrCode("0123abcd@vendor.example:sub-gus"));
        logInOwner("own-fay");
        // A wrong password fails first, with code (1).
        assertEquals(app.getString(R.string.mqtt_error_generic) + " (1)", scanAndConfirm(openJoinScreen(), forged, "wrong999"));
        // The second scan starts only once no BusyDialog from the first attempt is still showing.
        await("the spinner gone", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof BusyDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        // With the right password, the payload the server never issued is refused with code (4),
        // and no sub-account is recorded.
        assertEquals(app.getString(R.string.mqtt_error_generic) + " (4)", scanAndConfirm(openJoinScreen(), forged, "owner123"));
        assertEquals(Collections.emptyList(), server.subAccounts("00124B00DD0000F1"));
    }

    @Test
    public void tokenlessReplyShowsAnError() throws Exception {
        server.close();
        server = null; // the next test's startHost starts a new one
        // The responder answers each server request with only its T and an S of "0", so the reply
        // carries no token.
        MqttStandIn tokenless = new MqttStandIn(BROKER, "MPlace/G08_SRV/+") {
            @Override
            protected void handle(String topic, JSONObject request) throws Exception {
                send(topic.replace("SRV", "APP"), new JSONObject().put("T", request.optString("T")).put("S", "0"));
            }
        };
        try {
            open(ShowQRCodeActivity.class);
            // Without a token, the QR page shows the generic error with no code.
            assertEquals(app.getString(R.string.mqtt_error_generic), awaitDialogText());
        } finally {
            tokenless.close();
        }
    }

    @Test
    public void qrPageRecreatedAfterTheProcessDiedStillGoesBackToItsCaller() throws Exception {
        NotBindGatewayActivity landing = open(NotBindGatewayActivity.class);
        landing.findViewById(R.id.sub_account).performClick();
        Intent intent = shadowOf(landing).getNextStartedActivity();
        // Clearing the static targetClass leaves the reused intent as the only record of the
        // caller, as after the process died.
        Field handover = ShowQRCodeActivity.class.getDeclaredField("targetClass");
        handover.setAccessible(true);
        handover.set(null, null);
        ShowQRCodeActivity page = open(ShowQRCodeActivity.class, intent);
        page.findViewById(R.id.button_init).performClick();
        // Pressing the button still returns to NotBindGatewayActivity.
        assertEquals(NotBindGatewayActivity.class.getName(), awaitNext(page));
    }

    @Test
    public void qrNotMadeByTheAppIsRefused() throws Exception {
        ownerWithGateway("own-hal", "00124B00DD0000A1");
        logInOwner("own-hal");
        JoinSubAccountActivity join = openJoinScreen();
        // A code from GatewayScanTest.qr, not from the app's generator, is refused.
        showToCamera(join, GatewayScanTest.qr("0123abcd@vendor.example:sub-ivy"));
        // The loading dialog a scan shows is posted, so it is shown after the notice.
        await("the notice", () -> dialogWith(R.id.notic_msg) != null);
        // The notice shows the QR code error text.
        assertEquals(app.getString(R.string.qrcode_error),
                ((TextView) dialogWith(R.id.notic_msg).findViewById(R.id.notic_msg)).getText().toString());
        // No password dialog opens, and the owner's gateway gains no sub-account.
        assertEquals(null, dialogWith(R.id.ed_password));
        assertEquals(Arrays.asList(), server.subAccounts("00124B00DD0000A1"));
    }
}
