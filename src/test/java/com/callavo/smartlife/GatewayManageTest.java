package com.callavo.smartlife;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.callavo.smartlife.dialog.BusyDialog;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.objs.DataFormatUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MqttStandIn;

import static com.callavo.smartlife.SubAccountTest.dialogWith;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GatewayManageTest extends AppTest {
    /** Records the commands the app sends to one gateway. */
    static class GatewayCommands extends MqttStandIn {
        /**
         * A copy-on-write list, so tests can check contains while handle keeps adding entries.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        GatewayCommands(String mac) throws Exception {
            super(BROKER, "MPlace/G08_GW/" + mac);
        }

        @Override
        protected void handle(String topic, JSONObject command) {
            received.add(command.toString());
        }
    }

    /** The stored session of a logged-in user whose current gateway is the given one. */
    static void session(AppSettings settings, String user, String gateway) {
        // The password matches the one ownerWithSubAccounts gives the account, which the removal
        // and copy dialogs check.
        settings.saveUserAccount(user, "owner123");
        settings.setGatewayMac(gateway);
        settings.setLoggedIn();
    }

    GatewayCommands gateway;

    @After
    public void closeGateway() {
        if (gateway != null) {
            gateway.close();
        }
    }

    GatewayDetailActivity openDetail(int row, int gateways) throws Exception {
        GatewayManageActivity manage = open(GatewayManageActivity.class);
        // Waits for the given number of rows before clicking one, since the list fills
        // asynchronously.
        await("the gateway list", () -> manage.views.adapter.getCount() == gateways);
        manage.views.adapter.getView(row, null, manage.views.listView).findViewById(R.id.group_layout).performClick();
        // The intent is peeked at before awaitNext takes it from the queue, so the detail can be
        // built from it.
        Intent intent = shadowOf(manage).peekNextStartedActivity();
        assertEquals(GatewayDetailActivity.class.getName(), awaitNext(manage));
        return open(GatewayDetailActivity.class, intent);
    }

    String enterPassword(String password) throws Exception {
        // Waits for the password dialog, fills it and confirms it, then returns the text of the
        // message dialog that follows.
        Dialog dialog = dialogWith(R.id.ed_password);
        ((EditText) dialog.findViewById(R.id.ed_password)).setText(password);
        dialog.findViewById(R.id.confirm).performClick();
        return awaitDialogText();
    }

    String removeFirstSubAccount(GatewayDetailActivity detail, String password) throws Exception {
        // The remove icon of sub-account row 0 first opens a yes/no dialog, and only then the
        // password dialog.
        detail.panel.adapter.getView(0, null, detail.panel.subAccountList).findViewById(R.id.remove_sub_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        return enterPassword(password);
    }

    void ownerWithSubAccounts(String owner, String mac) {
        server.addAccount(owner, "owner123", owner + "@example.com");
        // The gateway's second MAC is its first MAC with "2" appended, and its WAN MAC is fixed.
        server.addGateway(owner, mac, mac + "2", "AABBCC000000", "Hall");
        server.addSubAccount(mac, "sub-one");
        server.addSubAccount(mac, "sub-two");
        session(settings, owner, mac);
    }

    @Test
    public void removingASubAccountDeletesItAndTellsTheGateway() throws Exception {
        ownerWithSubAccounts("mgr-joe", "00124B00EE0000A1");
        gateway = new GatewayCommands("00124B00EE0000A1");
        GatewayDetailActivity detail = openDetail(0, 1);
        assertEquals(app.getString(R.string.not_backup), ((TextView) detail.findViewById(R.id.final_backup)).getText());
        assertEquals(String.format(app.getString(R.string.remove_success), "sub-one", "Hall"),
                removeFirstSubAccount(detail, "owner123"));
        assertEquals(Arrays.asList("sub-two"), server.subAccounts("00124B00EE0000A1"));
        assertEquals(Arrays.asList("sub-two"), detail.subAccounts);
        // The gateway is told to drop the sub-account only after the server has removed it.
        await("RM at the gateway", () -> gateway.received.contains("{\"C\":\"RM\",\"MA\":\"00124B00EE0000A1\",\"AC\":\"sub-one\"}"));
    }

    @Test
    public void listsAreToldOfNewItemsBeforeTheNextLayout() throws Exception {
        ownerWithSubAccounts("mgr-ivy", "00124B00EE0000E1");
        GatewayDetailActivity detail = openDetail(0, 1);
        // Items are set and the list is then laid out without a new measure. Android's ListView
        // throws during layout when its adapter changed without notifying it, so the test passes
        // only if no exception is thrown.
        detail.panel.adapter.setItems(Arrays.asList("sub-one"));
        layOut(detail.panel.subAccountList);
        GatewayManageActivity manage = open(GatewayManageActivity.class);
        await("the gateway list", () -> manage.views.adapter.getCount() == 1);
        // The same check for the gateway list, this time with an empty array.
        manage.views.adapter.setItems(new org.json.JSONArray());
        layOut(manage.views.listView);
    }

    @Test
    public void loadingTimeoutThreadEnds() throws Exception {
        // Only the session is stored and no account is created, so the busy dialog stays until it
        // times out.
        session(settings, "mgr-uma", "00124B00EE0000F1");
        open(GatewayManageActivity.class);
        await("the loading dialog", () -> ShadowDialog.getLatestDialog() instanceof BusyDialog);
        // Passes once no live thread has a BusyDialog frame on its stack, meaning its timeout
        // thread has returned.
        await("its timeout thread to end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(trace -> Arrays.toString(trace).contains(BusyDialog.class.getName())));
    }

    @Test
    public void detailRecreatedAfterTheProcessDiedStillListsTheSubAccounts() throws Exception {
        ownerWithSubAccounts("mgr-max", "00124B00EE0000E2");
        Intent intent = openDetail(0, 1).getIntent();
        // Clears the static gateway info handed to the detail page, as a process restart would, so
        // the page must rebuild from its intent.
        Field handover = GatewayDetailActivity.class.getDeclaredField("gatewayInfo");
        handover.setAccessible(true);
        handover.set(null, null);
        assertEquals(Arrays.asList("sub-one", "sub-two"), open(GatewayDetailActivity.class, intent).subAccounts);
    }

    @Test
    public void wrongPasswordKeepsTheSubAccount() throws Exception {
        ownerWithSubAccounts("mgr-kai", "00124B00EE0000B1");
        GatewayDetailActivity detail = openDetail(0, 1);
        // A rejected password gives the generic error with code 1, and nothing is removed on the
        // server or on the page.
        assertEquals(app.getString(R.string.mqtt_error_generic) + " (1)", removeFirstSubAccount(detail, "wrong999"));
        assertEquals(Arrays.asList("sub-one", "sub-two"), server.subAccounts("00124B00EE0000B1"));
        assertEquals(Arrays.asList("sub-one", "sub-two"), detail.subAccounts);
    }

    @Test
    public void copyingAnotherGatewaysDataNamesIt() throws Exception {
        server.addAccount("mgr-lea", "owner123", "lea@example.com");
        server.addGateway("mgr-lea", "00124B00EE0000C1", "00124B00EE0000C2", "AABBCC0000C3", "Flat");
        server.addGateway("mgr-lea", "00124B00EE0000D1", "00124B00EE0000D2", "AABBCC0000D3", "Cabin");
        // Only the second gateway has a backup, at Unix time 1700000000.
        server.backUp("00124B00EE0000D1", 1700000000L);
        session(settings, "mgr-lea", "00124B00EE0000C1");
        // Opens row 1, the second gateway, while the session's current gateway is the first.
        GatewayDetailActivity detail = openDetail(1, 2);
        assertEquals(DataFormatUtil.formatUnixTime(1700000000L),
                ((TextView) detail.findViewById(R.id.final_backup)).getText().toString());
        detail.findViewById(R.id.btn_reply).performClick();
        // The expected message names the source gateway, Cabin.
        assertEquals("\u5df2\u5c07Cabin\u8907\u88fd\u81f3\u6b64Gateway", enterPassword("owner123"));
        // The current gateway now holds the source gateway's backup time.
        assertEquals(1700000000L, server.backupTime("00124B00EE0000C1"));
    }
}
