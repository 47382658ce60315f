package com.callavo.smartlife;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceDetailTest extends GatewayTest {
    /** "title=value" of each value row. */
    static List<String> rows(LinearLayout layout) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            TextView title = row.findViewById(R.id.title_text), value = row.findViewById(R.id.value_text);
            rows.add(title == null ? text((TextView) row) : text(title) + "=" + text(value));
        }
        return rows;
    }

    /**
     * Opens the name editor, types the name and confirms it with the button.
     */
    static void rename(DeviceDetailActivity detail, String name) {
        detail.findViewById(R.id.edit_device_name_icon).performClick();
        ((TextView) detail.findViewById(R.id.edit_device_name)).setText(name);
        detail.findViewById(R.id.edit_confirm).performClick();
    }

    @Test
    public void detailShowsTheDevicesValues() throws Exception {
        gatewayWith("A0");
        // The test expects the value under "0402" to show as the temperature row and the value
        // under "0405" as the humidity row, each with its unit.
        gateway.device(mac(1)).values.put("0402", "25.5").put("0405", "60");
        DeviceDetailActivity detail = detail(home(), 0);
        assertTrue(rows(detail.viewHolder.deviceValueLayout).contains("Temperature=25.5 °C"));
        assertTrue(rows(detail.viewHolder.deviceValueLayout).contains("Humidity=60 %"));
        assertEquals(mac(1), text(detail.viewHolder.macAddressText));
        // The expected link-quality text is the resource format filled with an empty string and
        // 90.
        assertEquals(String.format(app.getString(R.string.link_qality), "", 90), text(detail.viewHolder.linkQualityText));
    }

    @Test
    public void switchOnComesBackAsReport() throws Exception {
        gatewayWith("A2");
        gateway.device(mac(1)).values.put("0006", "0");
        DeviceDetailActivity detail = detail(home(), 0);
        // The icon's tag holds the switch state, so false here means the device reports off.
        assertEquals(false, detail.viewHolder.switchIcon.getTag());
        detail.viewHolder.switchIcon.performClick();
        await("the new value", () -> stored(mac(1)).getDevice_value().contains("0006=1"));
        assertEquals("1", gateway.device(mac(1)).values.getString("0006"));
    }

    @Test
    public void channelsSwitchOneByOne() throws Exception {
        gatewayWith("A5");
        gateway.device(mac(1)).values.put("0006", "0");
        DeviceDetailActivity detail = detail(home(), 0);
        detail.viewHolder.switchCh1Icon.performClick();
        // After channel 1 the stored value reads 2, and after channel 3 as well it reads 6.
        // Channel 2 must still show off.
        await("channel 1 on", () -> stored(mac(1)).getDevice_value().contains("0006=2"));
        detail.viewHolder.switchCh3Icon.performClick();
        await("channel 3 on", () -> stored(mac(1)).getDevice_value().contains("0006=6"));
        await("the channels redrawn", () -> Boolean.TRUE.equals(detail.viewHolder.switchCh3Icon.getTag())
                && Boolean.TRUE.equals(detail.viewHolder.switchCh1Icon.getTag())
                && Boolean.FALSE.equals(detail.viewHolder.switchCh2Icon.getTag()));
    }

    @Test
    public void alertIsReleasedOnlyOnceTheSensorIsBackToNormal() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        // The alert is raised by a report from the gateway, not by the page.
        gateway.change(mac(1), "0500", "3");
        await("the alert", () -> stored(mac(1)).isAlert());
        DeviceDetailActivity detail = detail(home, 0);
        // While the sensor still reports the alert value, the page shows that it is not released
        // and hides the release button.
        assertEquals(View.VISIBLE, detail.viewHolder.alertNotReleasedText.getVisibility());
        assertEquals(View.GONE, detail.viewHolder.alertButton.getVisibility());
        gateway.change(mac(1), "0500", "0");
        // The button appears only after the sensor reports 0.
        await("the release button", () -> detail.viewHolder.alertButton.getVisibility() == View.VISIBLE);
        detail.viewHolder.alertButton.performClick();
        // Release is checked without a wait, so the click updates the stored device at once.
        assertEquals(false, stored(mac(1)).isAlert());
    }

    @Test
    public void renameDevice() throws Exception {
        gatewayWith("A2");
        DeviceDetailActivity detail = detail(home(), 0);
        rename(detail, "Hall lamp");
        await("the name at the gateway", () -> "Hall lamp".equals(gateway.device(mac(1)).name));
        assertEquals("Hall lamp", stored(mac(1)).getDevice_name());
        detail.findViewById(R.id.edit_device_name_icon).performClick();
        TextView name = detail.findViewById(R.id.edit_device_name);
        name.setText("Porch lamp");
        // A second rename finished with the keyboard's Done action instead of the confirm button.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("the name done on the keyboard at the gateway", () -> "Porch lamp".equals(gateway.device(mac(1)).name));
        assertEquals("Porch lamp", text(detail.findViewById(R.id.device_name_user)));
    }

    @Test
    public void limitEditorLeftWithoutANumberAndValuesKeepComing() throws Exception {
        gatewayWith("A0");
        gateway.device(mac(1)).values.put("0402", "25.5");
        DeviceDetailActivity detail = detail(home(), 0);
        detail.findViewById(R.id.edit_uplimit_icon).performClick();
        ((TextView) detail.findViewById(R.id.edit_device_name)).setText("");
        detail.findViewById(R.id.edit_confirm).performClick();
        assertEquals("20", text(detail.viewHolder.upLimitText));
        detail.findViewById(R.id.edit_device_name_icon).performClick();
        // A pre-IME back key closes the name editor without saving, and value reports must still
        // reach the page afterwards.
        detail.findViewById(R.id.edit_layout).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gateway.change(mac(1), "0402", "19");
        await("the new value shown", () -> rows(detail.viewHolder.deviceValueLayout).contains("Temperature=19 °C"));
    }

    @Test
    public void renameGateway() throws Exception {
        gatewayWith("A2");
        // Row 1 of the home grid is the gateway, and its new name is kept by the cloud server.
        DeviceDetailActivity detail = detail(home(), 1);
        rename(detail, "Cottage");
        await("the name at the server", () -> "Cottage".equals(server.gatewayName(gatewayMac)));
    }

    @Test
    public void gatewayInfoAndBackup() throws Exception {
        gatewayWith("A2");
        DeviceDetailActivity detail = detail(home(), 1);
        // The info arrives asynchronously, so the wait also covers the text view not being set
        // yet.
        await("the gateway's info", () -> detail.gatewayHolder.modelText != null && "G08".equals(text(detail.gatewayHolder.modelText)));
        assertEquals("1.0.3", settings.getGatewayVersion());
        assertEquals("DHCP", text(detail.gatewayHolder.netModeText));
        assertEquals(app.getString(R.string.not_backup), text(detail.gatewayHolder.backupText));
        detail.gatewayHolder.backupButton.performClick();
        // The backup time is shown as a date, so its text starts with the century digits "20".
        await("the backup time", () -> text(detail.gatewayHolder.backupText).startsWith("20"));
    }

    @Test
    public void deleteDevice() throws Exception {
        // Two devices are added, so deleting the first still leaves a device on the gateway.
        gatewayWith("A2", "80");
        DeviceDetailActivity detail = detail(home(), 0);
        detail.viewHolder.deleteButton.performClick();
        confirmDialog();
        // The page closes itself once the gateway confirms the deletion.
        await("the detail to close", detail::isFinishing);
        assertNull(gateway.device(mac(1)));
        assertNull(stored(mac(1)));
    }
}
