/*
 * Exercises control links on ControlLinkActivity and scenes on ProfileActivity. Edits made through
 * the list adapters' child views are kept on the screen and sent to the gateway when back is
 * pressed. They are then checked through gateway.links() and gateway.scenes(). The scenes helper
 * seeds the gateway with scenes from name, MAC, value triples. linkScreen and sceneScreen wait
 * until the adapter exists, and for scenes until it has the expected number of groups, before a
 * test touches any row.
 */
package com.callavo.smartlife;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SceneLinkTest extends GatewayTest {
    private ControlLinkActivity linkScreen() throws Exception {
        ControlLinkActivity screen = show(ControlLinkActivity.class);
        await("the links", () -> screen.panel.adapter != null);
        return screen;
    }

    @Test
    public void controlLinksEditedAndSentOnLeaving() throws Exception {
        gatewayWith("80", "A2");
        home();
        ControlLinkActivity screen = linkScreen();
        assertEquals(0, screen.panel.adapter.getChildId(0, 1));
        // The row's on_choose view keeps its checked state as a string tag, "false" before the
        // click and "true" once the link is saved.
        View row = screen.panel.adapter.getChildView(0, 0, false, null, screen.panel.linkListView);
        assertEquals("false", row.findViewById(R.id.on_choose).getTag());
        row.findViewById(R.id.on_choose).performClick();
        SeekBar seconds = row.findViewById(R.id.seek_bar);
        seconds.setProgress(3);
        // setProgress alone does not run the stop-tracking callback, so it is invoked by hand for
        // the screen to record the seconds.
        shadowOf(seconds).getOnSeekBarChangeListener().onStopTrackingTouch(seconds);
        screen.onBackPressed();
        await("the links at the gateway", () -> gateway.links().length() == 1);
        JSONObject link = gateway.links().getJSONObject(0);
        // All four fields are joined into one string for a single comparison: sensor mac(1),
        // target mac(2), K 30 from the progress of 3, and F 6.
        assertEquals(mac(1) + mac(2) + "30" + "6", link.getString("M") + link.getString("O") + link.getInt("K") + link.getInt("F"));
        // Reopening reads the links back from the gateway, so the row shows the saved state and 30
        // seconds.
        ControlLinkActivity again = linkScreen();
        row = again.panel.adapter.getChildView(0, 0, false, null, again.panel.linkListView);
        assertEquals("true", row.findViewById(R.id.on_choose).getTag());
        assertEquals("30" + app.getString(R.string.second), text(row.findViewById(R.id.alert_sec)));
    }

    @Test
    public void continuousLinkShowsItsLabel() throws Exception {
        gatewayWith("80", "A2");
        // A link seeded with K 0 is shown with the continuous label in place of a number of
        // seconds.
        gateway.links().put(new JSONObject().put("M", mac(1)).put("O", mac(2)).put("I", "0500").put("K", 0).put("F", 6));
        home();
        ControlLinkActivity screen = linkScreen();
        View row = screen.panel.adapter.getChildView(0, 0, false, null, screen.panel.linkListView);
        assertEquals(app.getString(R.string.continuous_alerm), text(row.findViewById(R.id.alert_sec)));
    }

    private void linkFirstSensor(ControlLinkActivity screen) {
        // Clicking on_choose on the first child of the first group links that sensor, and going
        // back sends the links.
        screen.panel.adapter.getChildView(0, 0, false, null, screen.panel.linkListView).findViewById(R.id.on_choose).performClick();
        screen.onBackPressed();
    }

    @Test
    public void temperatureLinkSentWithItsClusters() throws Exception {
        gatewayWith("A0", "A2");
        home();
        linkFirstSensor(linkScreen());
        // One link from the type A0 sensor becomes four entries at the gateway.
        await("the links at the gateway", () -> gateway.links().length() == 4);
        String clusters = "";
        for (int i = 0; i < 4; i++) {
            clusters += gateway.links().getJSONObject(i).getString("I") + gateway.links().getJSONObject(i).getInt("F") + ";";
        }
        assertEquals("04024;04023;04054;04053;", clusters);
    }

    @Test
    public void linksAndScenesSentAfterTheirDeviceWasDeleted() throws Exception {
        gatewayWith("80", "A2");
        scenes("Night", mac(1), 1);
        HomePageActivity home = home();
        linkFirstSensor(linkScreen());
        sceneScreen(1);
        DeviceDetailActivity detail = detail(home, 0);
        detail.viewHolder.deleteButton.performClick();
        confirmDialog();
        await("the device deleted", () -> stored(mac(1)) == null);
        // After mac(1) is deleted, the gateway is closed so nothing answers what the screens send.
        gateway.close();
        ControlLinkActivity links = show(ControlLinkActivity.class);
        links.onBackPressed();
        ProfileActivity scenes = show(ProfileActivity.class);
        scenes.onBackPressed();
        // Both screens must still finish on back, even with a deleted device and no gateway
        // replying.
        assertTrue(links.isFinishing() && scenes.isFinishing());
    }

    private ProfileActivity sceneScreen(int scenes) throws Exception {
        ProfileActivity screen = show(ProfileActivity.class);
        await("the scenes", () -> screen.views.adapter != null && screen.views.adapter.getGroupCount() == scenes);
        return screen;
    }

    /** The scene's row of that device (or its buttons after the last device). */
    private View sceneRow(ProfileActivity screen, int scene, int child) {
        return screen.views.adapter.getChildView(scene, child, false, null, screen.views.listView);
    }

    private void typeName(ProfileActivity screen, String name) {
        ((TextView) screen.findViewById(R.id.edit_device_name)).setText(name);
        // The name takes effect only through the confirm button.
        screen.findViewById(R.id.edit_confirm).performClick();
    }

    private void scenes(Object... nameMacAlert) throws Exception {
        JSONArray scenes = new JSONArray();
        // Arguments are read in threes; a count that is not a multiple of three throws
        // ArrayIndexOutOfBoundsException on the missing item.
        for (int i = 0; i < nameMacAlert.length; i += 3) {
            scenes.put(new JSONObject().put("P", nameMacAlert[i])
                    .put("A", new JSONArray().put(new JSONObject().put("M", nameMacAlert[i + 1]))).put("V", nameMacAlert[i + 2]));
        }
        gateway.setScenes(scenes);
    }

    @Test
    public void sceneAddedWithMembersSwitchedOnAndSentOnLeaving() throws Exception {
        gatewayWith("80", "81");
        scenes("Night", mac(1), 1);
        home();
        ProfileActivity screen = sceneScreen(1);
        // The scene's name reaches the stored device as soon as the scenes are loaded.
        assertEquals("Night", stored(mac(1)).getProfileName());
        screen.findViewById(R.id.add_button).performClick();
        typeName(screen, "Away");
        assertEquals(2, screen.views.adapter.getGroupCount());
        layOut(screen.views.listView);
        // Child 1 of the new second scene is mac(2)'s row, which puts that device into the scene.
        sceneRow(screen, 1, 1).findViewById(R.id.on_choose).performClick();
        // The scene's switch turns it on, which is the V of 1 in the JSON the gateway receives.
        screen.views.adapter.getGroupView(1, false, null, screen.views.listView).findViewById(R.id.profile_switch).performClick();
        assertEquals("Away", stored(mac(2)).getProfileName());
        screen.onBackPressed();
        await("the scenes at the gateway", () -> gateway.scenes().length() == 2);
        assertEquals(new JSONObject().put("P", "Away").put("A", new JSONArray().put(new JSONObject().put("M", mac(2))))
                .put("V", 1).toString(), gateway.scenes().getJSONObject(1).toString());
    }

    @Test
    public void sceneRenamedAndDeleted() throws Exception {
        gatewayWith("80", "81");
        scenes("Night", mac(1), 1, "Day", mac(2), 0);
        home();
        ProfileActivity screen = sceneScreen(2);
        // With two devices, child 2 of a scene is its button row, holding rename and delete.
        sceneRow(screen, 0, 2).findViewById(R.id.change_name).performClick();
        typeName(screen, "Sleep");
        assertEquals("Sleep", stored(mac(1)).getProfileName());
        sceneRow(screen, 1, 2).findViewById(R.id.delete_profile).performClick();
        confirmDialog();
        // Deleting the scene clears its device's scene name to an empty string right away.
        assertEquals("", stored(mac(2)).getProfileName());
        screen.onBackPressed();
        // After going back, one scene remains at the gateway, under its new name.
        await("the scenes at the gateway", () -> gateway.scenes().length() == 1
                && "Sleep".equals(gateway.scenes().getJSONObject(0).getString("P")));
    }

    @Test
    public void deviceTakenOutOfASceneLosesItsName() throws Exception {
        gatewayWith("80");
        scenes("Night", mac(1), 1);
        home();
        ProfileActivity screen = sceneScreen(1);
        assertEquals("Night", stored(mac(1)).getProfileName());
        sceneRow(screen, 0, 0).findViewById(R.id.on_choose).performClick();
        // Unchecking a device takes it out of its scene, and its scene name is cleared at once,
        // without leaving the screen.
        assertEquals("", stored(mac(1)).getProfileName());
    }
}
