/*
 * Drives the gateway scan screen in Robolectric. An account with no gateway logs in, reaches the
 * scanner from the landing page, and the test draws a QR label into a camera preview frame that
 * goes straight to the camera's preview callback. Each test then answers the dialog and checks
 * what the server, settings and local database hold. The tests cover a bind as master, a damaged
 * frame followed by a label lacking its second wireless MAC, a denied camera permission, and a
 * gateway another account owns.
 */
package com.callavo.smartlife;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.database.DatabaseHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GatewayScanTest extends AppTest {
    /**
     * The %s takes the first wireless MAC. The WAN MAC line keeps its colons, which the first test
     * expects to be stripped in settings ("AABBCC0000F3").
     */
    static final String LABEL = "Wireless 1 MAC: %s\nWireless 2 MAC: 00124B00AA0000F2\nWAN MAC:AA:BB:CC:00:00:F3";

    /**
     * A width and height of 0 make ZXing return the code at its smallest size, one matrix cell per
     * module plus the quiet zone; showToCamera scales it to the frame.
     */
    static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
    }

    /** Shows the code to the scan screen's camera as one NV21 preview frame (Y plane, then VU at 128). */
    static void showToCamera(CaptureActivity screen, BitMatrix code) throws Exception {
        // Reads the scan screen's own camera field by reflection, so the frame reaches the preview
        // callback set on that instance.
        Camera camera = (Camera) get(CaptureActivity.class, screen, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // side is the largest square that fits the preview, and the code is centred in it. For a
        // 640x480 preview, side is 480 and the horizontal margin is (640-480)/2 = 80, so columns
        // 80 to 559 hold the code.
        int w = size.width, h = size.height, side = Math.min(w, h);
        // NV21 holds w*h luma bytes followed by w*h/2 interleaved VU bytes, hence 3/2.
        byte[] frame = new byte[w * h * 3 / 2];
        // Only the chroma half is filled here. The loop below writes every luma byte.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // cx and cy are relative to the square's top-left corner. Any pixel with a
                // negative coordinate, or one of side or more, lies outside the code and stays
                // white.
                int cx = x - (w - side) / 2, cy = y - (h - side) / 2;
                // Each pixel is scaled to a module with integer division. With a 29-cell matrix
                // and side 480, pixel 100 maps to cell 100*29/480 = 6.
                boolean black = cx >= 0 && cx < side && cy >= 0 && cy < side
                        && code.get(cx * code.getWidth() / side, cy * code.getHeight() / side);
                // Dark modules get luma 0. The rest get 255, which is stored as the byte -1.
                frame[y * w + x] = (byte) (black ? 0 : 255);
            }
        }
        // Hands the frame to the preview callback the screen set on the camera, as a real frame
        // arriving would.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Logs in with an account without gateways and presses the landing page's add button. */
    ScanQRCodeActivity openScanner(String user) throws Exception {
        // The new account has no gateway, so the login must lead to NotBindGatewayActivity rather
        // than the home page.
        server.addAccount(user, "pass1234", user + "@example.com");
        LoginActivity login = logIn(user, "pass1234");
        assertEquals(NotBindGatewayActivity.class.getName(), awaitNext(login));
        NotBindGatewayActivity landing = open(NotBindGatewayActivity.class);
        landing.findViewById(R.id.add_gateway).performClick();
        assertEquals(ScanQRCodeActivity.class.getName(), awaitNext(landing));
        return open(ScanQRCodeActivity.class);
    }

    /**
     * Checks the message first, so that a test fails on an unexpected dialog instead of confirming
     * it.
     */
    void confirm(String dialogText) throws Exception {
        assertEquals(dialogText, awaitDialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    @Test
    public void scanningTheLabelBindsTheGatewayAsMaster() throws Exception {
        ScanQRCodeActivity scan = openScanner("scan-ana");
        showToCamera(scan, qr(String.format(LABEL, "00124B00AA0000F1")));
        confirm(app.getString(R.string.make_sure_bind_gateway));
        assertEquals(HomePageActivity.class.getName(), awaitNext(scan));
        assertEquals("scan-ana", server.owner("00124B00AA0000F1"));
        // The WAN MAC is stored without the label's colons.
        assertEquals("AABBCC0000F3", settings.getWanMac());
        List<Gateway> stored = DatabaseHelper.getInstance(app).getDao(Gateway.class).queryForAll();
        // The one stored gateway row keeps the label's first wireless MAC and is marked master.
        assertEquals("00124B00AA0000F1", stored.get(0).getMac_address());
        assertTrue(stored.get(0).isMaster());
        assertTrue(settings.hasLoginState());
    }

    @Test
    public void unreadableFrameIsSkippedAndIncompleteLabelIsRefused() throws Exception {
        ScanQRCodeActivity scan = openScanner("scan-ben");
        BitMatrix damaged = qr(String.format(LABEL, "00124B00AA0000B1"));
        // Clears the top-left quarter of the matrix, which covers a finder pattern, so this frame
        // should not decode. The next assertion checks that the camera is still held for another
        // frame.
        for (int y = 0; y < damaged.getHeight() / 2; y++) {
            for (int x = 0; x < damaged.getWidth() / 2; x++) {
                damaged.unset(x, y);
            }
        }
        showToCamera(scan, damaged);
        assertNotNull("the camera stays open for the next frame", get(CaptureActivity.class, scan, "camera"));
        // This label lacks the "Wireless 2 MAC" line. It still reaches the bind question, but
        // after confirmation the scan prompt comes back and nothing is bound.
        showToCamera(scan, qr("Wireless 1 MAC: 00124B00AA0000B1\nWAN MAC:AA:BB:CC:00:00:B3"));
        confirm(app.getString(R.string.make_sure_bind_gateway));
        assertEquals(app.getString(R.string.scan_gw_qrcode), awaitDialogText());
        assertNull(server.owner("00124B00AA0000B1"));
        // An empty gateway MAC in settings means the refused label stored nothing.
        assertEquals("", settings.getGatewayMac());
    }

    @Test
    public void deniedCameraLeavesTheScannerWithoutAskingAgain() throws Exception {
        // Denial is set before the screen opens, so the screen has to request the permission.
        // Robolectric records that request as a started activity with the request-permissions
        // action.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ScanQRCodeActivity scan = open(ScanQRCodeActivity.class);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(scan).getNextStartedActivity().getAction());
        // Answers the request as denied. The screen must then finish and start nothing further,
        // such as a second request.
        scan.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(scan.isFinishing());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void gatewayOfAnotherAccountIsRefused() throws Exception {
        // Another account owns C1 before scan-cal logs in.
        server.addGateway("scan-owner", "00124B00AA0000C1", "00124B00AA0000C2", "AABBCC0000C3", "Theirs");
        ScanQRCodeActivity scan = openScanner("scan-cal");
        showToCamera(scan, qr(String.format(LABEL, "00124B00AA0000C1")));
        confirm(app.getString(R.string.make_sure_bind_gateway));
        // The server's refusal is shown as the generic error followed by the code 4 in brackets,
        // and ownership stays unchanged.
        assertEquals(app.getString(R.string.mqtt_error_generic) + " (4)", awaitDialogText());
        assertEquals("scan-owner", server.owner("00124B00AA0000C1"));
        // Dismissing that error closes the scanner.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(scan.isFinishing());
    }
}
