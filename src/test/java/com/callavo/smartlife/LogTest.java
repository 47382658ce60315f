/*
 * Checks the event log, the recent values on the device detail screen, and the setting log against
 * what the gateway records. rows reduces an adapter to a set of "user=event" strings, so
 * comparisons ignore row order and duplicates. eventLog opens DeviceLogActivity and waits for its
 * first rows before a test reads the adapter.
 */
package com.callavo.smartlife;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class LogTest extends GatewayTest {
    /** "user=event" of each row the log adapter shows. */
    static Set<String> rows(BaseAdapter adapter) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With no convertView and no parent, getView inflates a fresh row for each position,
            // so no row's text is overwritten by a later one.
            View row = adapter.getView(i, null, null);
            rows.add(text((TextView) row.findViewById(R.id.daily_user)) + "=" + text((TextView) row.findViewById(R.id.daily_event)));
        }
        return rows;
    }

    private DeviceLogActivity eventLog() throws Exception {
        DeviceLogActivity log = show(DeviceLogActivity.class);
        await("the event log", () -> log.panel.logAdapter.getCount() > 0);
        return log;
    }

    @Test
    public void eventLogAndTheDetailsRecentValuesComeFromTheGateway() throws Exception {
        gatewayWith("80");
        gateway.change(mac(1), "0500", "3");
        gateway.change(mac(1), "B", "1");
        HomePageActivity home = home();
        await("the alert count", () -> count(home.mainPanel.alertCountText) == 1);
        // The log shows the device name with its spaces turned into line breaks, so the expected
        // user part is built the same way.
        String name = app.getString(R.string.device_type_80).replace(" ", "\n");
        assertEquals(new HashSet<>(Arrays.asList(name + "=" + app.getString(R.string.alert_trigger),
                name + "=" + app.getString(R.string.power_low))), rows(eventLog().panel.logAdapter));
        // Viewing the log clears the home page's alert counter, from 1 to 0.
        await("the alerts seen in the log", () -> count(home.mainPanel.alertCountText) == 0);
        DeviceDetailActivity detail = detail(home, 0);
        // Two values were pushed (an alert and B=1), yet one row is expected because battery rows
        // are left out of the recent values.
        await("the recent values, battery rows left out", () -> detail.viewHolder.deviceLogLayout.getChildCount() == 1);
        String row = DeviceDetailTest.rows(detail.viewHolder.deviceLogLayout).get(0);
        // Only the part after '=' is compared, which is the event text of the single row.
        assertEquals(app.getString(R.string.alert_trigger), row.substring(row.indexOf('=') + 1));
    }

    @Test
    public void secondSyncFetchesOnlyNewerRows() throws Exception {
        gatewayWith("80");
        gateway.change(mac(1), "0500", "3");
        home();
        assertEquals(1, eventLog().panel.logAdapter.getCount());
        // Opening the log a second time still shows one row, so the second sync does not add the
        // already fetched row again.
        assertEquals(1, eventLog().panel.logAdapter.getCount());
    }

    @Test
    public void settingLogListsWhatWasDoneAtTheGateway() throws Exception {
        gatewayWith("80");
        HomePageActivity home = home();
        // Sliding the all-alert slide to 900 arms everything; the mode check below confirms the
        // gateway received it before the log is read.
        SecurityTest.slide(home.securePage.allAlertSlide, 900);
        await("the mode", () -> "A".equals(gateway.mode()));
        SettingLogActivity log = show(SettingLogActivity.class);
        await("the setting log", () -> log.views.adapter.getCount() == 1);
        // The only setting-log row is the current user starting the all-alert mode.
        assertEquals(new HashSet<>(Arrays.asList(user + "=" + app.getString(R.string.start_all_warning))),
                rows(log.views.adapter));
    }
}
