package com.callavo.smartlife;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.model.DeviceModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseGatewayTest extends AppTest {

    /**
     * Each gateway is given a first MAC, a second MAC, a WAN MAC and a name.
     */
    ChooseGatewayActivity logInWithTwoGateways(String user) throws Exception {
        server.addAccount(user, "pass1234", user + "@example.com");
        server.addGateway(user, "00124B00CC0000A1", "00124B00CC0000A2", "AABBCC0000A3", "Home");
        server.addGateway(user, "00124B00CC0000B1", "00124B00CC0000B2", "AABBCC0000B3", "Shop");
        LoginActivity login = logIn(user, "pass1234");
        // Peeks at the intent first, because awaitNext removes it from the recorded queue.
        await("the chooser", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).peekNextStartedActivity();
        assertEquals(ChooseGatewayActivity.class.getName(), awaitNext(login));
        return open(ChooseGatewayActivity.class, intent);
    }

    @Test
    public void theChosenGatewayBecomesTheCurrentOne() throws Exception {
        ChooseGatewayActivity choose = logInWithTwoGateways("pick-max");
        ListView list = choose.findViewById(R.id.list_view);
        // Row 1 is the second gateway added, "Shop".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        choose.findViewById(R.id.confirm).performClick();
        assertEquals(HomePageActivity.class.getName(), awaitNext(choose));
        assertEquals("00124B00CC0000B1", settings.getGatewayMac());
        // Both the gateway MAC and the WAN MAC come from the chosen row.
        assertEquals("AABBCC0000B3", settings.getWanMac());
        assertTrue(settings.hasLoginState());
        assertEquals("00124B00CC0000B1", DeviceModel.getInstance(app).getGatewayDevice().getMac_address());
        // Every gateway of the account is stored, not only the chosen one.
        assertEquals(2, DatabaseHelper.getInstance(app).getDao(Gateway.class).queryForAll().size());
    }

    @Test
    public void confirmWithoutAChoiceAsksForOne() throws Exception {
        ChooseGatewayActivity choose = logInWithTwoGateways("pick-ned");
        choose.findViewById(R.id.confirm).performClick();
        assertEquals(app.getString(R.string.selected_gateway), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());
        // With no gateway chosen, no next screen starts and the gateway MAC stays empty.
        assertEquals("", settings.getGatewayMac());
    }

    @Test
    public void chooserAndLandingRecreatedAfterTheProcessDiedStillOpen() throws Exception {
        Intent intent = logInWithTwoGateways("pick-pia").getIntent();
        // Clears the static list the login handed over, as a process restart would, so the chooser
        // must rebuild it from the intent alone.
        Field handover = ChooseGatewayActivity.class.getDeclaredField("pendingGateways");
        handover.setAccessible(true);
        handover.set(null, null);
        ListView list = open(ChooseGatewayActivity.class, intent).findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // With the landing page's static list cleared, it must still open and keep its log-in
        // button hidden.
        NotBindGatewayActivity.gateways = null;
        assertEquals(View.GONE, open(NotBindGatewayActivity.class).findViewById(R.id.login_btn).getVisibility());
    }

    @Test
    public void landingPageWithoutGatewaysOffersNoLogInButBack() throws Exception {
        server.addAccount("pick-ora", "pass1234", "ora@example.com");
        // An account without gateways is sent to the landing page.
        assertEquals(NotBindGatewayActivity.class.getName(), awaitNext(logIn("pick-ora", "pass1234")));
        NotBindGatewayActivity landing = open(NotBindGatewayActivity.class);
        assertEquals(View.GONE, landing.findViewById(R.id.login_btn).getVisibility());
        landing.onBackPressed();
        // Back from the landing page reopens the login page and finishes the landing page.
        assertEquals(LoginActivity.class.getName(), awaitNext(landing));
        assertTrue(landing.isFinishing());
    }
}
