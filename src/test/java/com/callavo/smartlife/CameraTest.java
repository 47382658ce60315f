package com.callavo.smartlife;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callavo.smartlife.dialog.BusyDialog;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.notice.StorageConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.CameraStandIn;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera jobs, from the home page's camera tile through CameraDetailActivity. */
public class CameraTest extends GatewayTest {
    /**
     * Shared by every test in the run, so each test's camera id ends in its own counter value.
     */
    static int count;
    String cameraId;
    CameraStandIn camera;
    File dcim;
    ActivityController<HomePageActivity> home;
    CameraDetailActivity page;
    ListView pictures;

    @Before
    public void startCamera() throws Exception {
        // Builds "CA0000" plus four hex digits from the low 16 bits of the epoch seconds and two
        // from the counter. For example, seconds ending in 0x1A2B and a count of 1 give
        // "CA00001A2B01", so ids differ between tests and, mostly, between runs.
        cameraId = String.format("CA0000%04X%02X", (System.currentTimeMillis() / 1000) & 0xFFFF, ++count);
        // Starts a gateway with no devices of its own; the camera is the only device it lists.
        gatewayWith();
        GatewayStandIn.Device listing = gateway.addDevice(cameraId, "FFF");
        listing.name = "Porch";
        camera = new CameraStandIn(BROKER, gatewayMac, listing);
        settings.setFilePathPrefix(camera.baseUrl());
        dcim = Files.createTempDirectory("dcim").toFile();
        // Both paths get the same folder with a trailing slash, because the app builds file paths
        // by appending a name to them.
        StorageConfig.dcimDirectory = StorageConfig.dcimDirectoryAlt = dcim.getPath() + "/";
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopCamera() {
        // Null when a test has already closed the camera itself, so it is not closed twice.
        if (camera != null) {
            camera.close();
        }
    }

    @Test
    public void showsTheCamerasNameAndItsPictures() throws Exception {
        // capture(n) adds one capture made of n images and returns its name. Here two captures
        // give two rows, and the first one fills row 0.
        String first = camera.capture(1);
        camera.capture(3);
        openCamera(2);
        assertEquals("Porch", text(R.id.device_name_user));
        // The capture name is a yyyyMMdd_HHmmss stamp, and the row shows it as date and time on
        // two lines. For example, "20240102_030405" becomes "2024-01-02\n03:04:05".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss").format(new SimpleDateFormat("yyyyMMdd_HHmmss").parse(first)),
                text(row(pictures, 0), R.id.textView_time));
    }

    @Test
    public void aCameraThatDoesNotAnswerStillShowsItsStoredName() throws Exception {
        camera.close();
        camera = null;
        // -1 skips the wait for pictures, since a closed camera never sends any.
        openCamera(-1);
        // Advances the looper clock by a second so any timeout the page has posted can run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Porch", text(R.id.device_name_user));
        // The name still comes from the stored device listing, while the picture list stays empty.
        assertEquals(0, pictures.getAdapter().getCount());
    }

    @Test
    public void openingAPictureFetchesAndShowsItsImages() throws Exception {
        String name = camera.capture(2);
        openCamera(1);
        pictures.performItemClick(row(pictures, 0), 0, 0);
        ImageView one = page.findViewById(R.id.image_one);
        await("the picture shown", () -> one.getDrawable() != null);
        // The full-width bitmap shows that the downloaded file was decoded, not only that a
        // placeholder was set.
        assertEquals(CameraStandIn.WIDTH, ((BitmapDrawable) one.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_two).getVisibility());
        // A capture of two images fills the first two image slots and hides the third.
        assertEquals(View.GONE, page.findViewById(R.id.image_three).getVisibility());
        // Each image is saved as the capture name plus "-<index>.jpg".
        assertEquals(Arrays.asList(name + "-1.jpg", name + "-2.jpg"), localFiles());
    }

    @Test
    public void aFailedDownloadShowsNothingAndEndsTheWait() throws Exception {
        camera.capture(1);
        openCamera(1);
        // Binds a free local port and closes it at once, so a connection to that port is expected
        // to be refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        // The new prefix is set after the list has loaded, so only the image download fails.
        settings.setFilePathPrefix("http://127.0.0.1:" + closed.getLocalPort() + "/");
        // Taken before the click so the wait below needs a dialog that appeared after it.
        Dialog before = ShadowDialog.getLatestDialog();
        pictures.performItemClick(row(pictures, 0), 0, 0);
        // The wait has ended once the newest dialog is a BusyDialog that is no longer showing.
        await("the wait to end", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof BusyDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(((ImageView) page.findViewById(R.id.image_one)).getDrawable());
        assertEquals(Collections.emptyList(), localFiles());
    }

    @Test
    public void aCaptureMissingOnTheCameraIsNotFetched() throws Exception {
        String name = camera.capture(1);
        openCamera(1);
        // Removed after the list loaded, so the row is still there to click while the camera no
        // longer has the capture.
        camera.removeCapture(name);
        long sent = System.currentTimeMillis();
        pictures.performItemClick(row(pictures, 0), 0, 0);
        // Waits until the service's last callback is no older than the click, meaning the camera's
        // answer has arrived.
        await("the camera's answer", () -> NhrService.lastCallbackTime >= sent);
        // Runs the main-thread work that the answer posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ImageView) page.findViewById(R.id.image_one)).getDrawable());
        assertEquals(Collections.emptyList(), localFiles());
    }

    @Test
    public void deletingAPictureRemovesItOnTheCamera() throws Exception {
        String kept = camera.capture(1), deleted = camera.capture(2);
        openCamera(2);
        // Long-presses row 1, the second capture, which opens the delete question for that
        // capture.
        pictures.getOnItemLongClickListener().onItemLongClick(pictures, row(pictures, 1), 1, 1);
        assertEquals(app.getString(R.string.camera_page_del_file, deleted), awaitDialogText());
        // The connection drops first, so the command waits for a new one.
        NhrApp.getDataStore().connectionLost(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The row disappears only after the command has gone out over the new connection and been
        // answered.
        await("the picture gone from the list", () -> pictures.getAdapter().getCount() == 1);
        assertEquals(Collections.singletonList(kept), camera.captures());
    }

    @Test
    public void recordingNowFetchesListsAndPlaysItThenDeletesIt() throws Exception {
        camera.capture(1);
        openCamera(1);
        // Switches the page to its recordings view before asking the camera to record.
        page.findViewById(R.id.btn_video).performClick();
        page.findViewById(R.id.image_get_rec).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (camera.recordings().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse("the camera never recorded", camera.recordings().isEmpty());
        String recording = camera.recordings().get(0);
        // ShadowMediaPlayer needs media info for a data source before it can play it. This
        // registers the downloaded file with a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StorageConfig.dcimDirectory + recording),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView records = page.findViewById(R.id.listView_rec);
        await("the recording listed", () -> records.getAdapter().getCount() == 1);
        // The player field is private, so it is read by reflection until a player exists and has
        // reached STARTED.
        await("the recording played", () -> get(CameraDetailActivity.class, page, "player") != null
                && shadowOf((MediaPlayer) get(CameraDetailActivity.class, page, "player")).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(Collections.singletonList(recording), localFiles());

        // The delete question names the recording without its ".mp4" extension.
        String name = recording.replace(".mp4", "");
        records.getOnItemLongClickListener().onItemLongClick(records, row(records, 0), 0, 0);
        assertEquals(app.getString(R.string.camera_page_del_file, name), awaitDialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // No wait is needed: confirming clears the row and the local file straight away.
        assertEquals(0, records.getAdapter().getCount());
        assertEquals(Collections.emptyList(), localFiles());
    }

    @Test
    public void renamingTheCameraReachesTheHomeTile() throws Exception {
        camera.capture(1);
        openCamera(1);
        page.findViewById(R.id.edit_device_name_icon).performClick();
        ((EditText) page.findViewById(R.id.edit_device_name)).setText("Garage");
        page.findViewById(R.id.edit_confirm).performClick();
        await("the stored camera renamed", () -> "Garage".equals(DeviceModel.getInstance(app).getDeviceByMac(cameraId).getDevice_name()));
        assertEquals("Garage", text(R.id.device_name_user));
        // Leaving the page ends it, and then the home page paused by openCamera is resumed so it
        // can redraw its tiles.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        home.resume();
        awaitTile("Garage");
    }

    /** Logs in, opens the home page and clicks the camera's tile; waits for that many pictures (if not -1). */
    private void openCamera(int pictureCount) throws Exception {
        logInToGateway();
        // The controller is kept so the home page can be paused here and resumed later.
        home = Robolectric.buildActivity(HomePageActivity.class).setup();
        awaitTile("Porch").performClick();
        // Robolectric only records the started activity, so the detail page is built separately
        // below.
        assertEquals(CameraDetailActivity.class.getName(), awaitNext(home.get()));
        // Pauses the home page as Android does when another activity covers it.
        home.pause();
        page = open(CameraDetailActivity.class);
        pictures = page.findViewById(R.id.listView_pic);
        if (pictureCount >= 0) {
            // Waits for the camera's answer, which sets the device_name label to "Camera",
            // together with the expected number of rows.
            await("the camera's pictures", () -> "Camera".equals(text(R.id.device_name))
                    && pictures.getAdapter().getCount() == pictureCount);
        }
    }

    private View awaitTile(String name) throws Exception {
        RecyclerView tiles = home.get().findViewById(R.id.deivce_view);
        View[] tile = new View[1];
        await("the tile " + name, () -> {
            // Each poll moves the looper clock forward 20 ms so delayed redraws of the grid can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < tiles.getChildCount(); i++) {
                // Only laid-out children are scanned, and each label is trimmed before it is
                // compared. If several tiles match, the last one wins.
                if (name.equals(text(tiles.getChildAt(i), R.id.device_name).trim())) {
                    tile[0] = tiles.getChildAt(i);
                }
            }
            return tile[0] != null;
        });
        return tile[0];
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter with no view to reuse, so the row reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private List<String> localFiles() {
        String[] names = dcim.list();
        // Sorted so comparisons do not depend on the order the file system lists files in.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
