package com.callavo.smartlife;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.model.ControlLinkStore;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.ProfileModel;
import com.callavo.smartlife.model.SecurityModel;
import com.callavo.smartlife.mqtt.MqttHelper;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.NotificationHelper;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import standin.CloudServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android would do it: Paho's MqttService bound, the app pointed at the broker
 * and the set-up socket on this machine, the main looper run while an answer is awaited, and the
 * app's singletons dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String BROKER = System.getProperty("broker.url", "tcp://127.0.0.1:1883");
    static CloudServer server;
    protected NhrApp app;
    protected AppSettings settings;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = new CloudServer(BROKER);
        }
        app = (NhrApp) RuntimeEnvironment.getApplication();
        settings = new AppSettings(app);
        settings.setBrokerUrl(BROKER);
        settings.setGatewayHost("127.0.0.1");
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
    }

    @After
    public void stopHost() throws Exception {
        HomePageActivity.polling = false;
        MqttHelper helper = (MqttHelper) get(MqttHelper.class, null, "instance");
        if (helper != null && get(MqttHelper.class, helper, "mqttClient") != null) {
            Method disconnect = MqttHelper.class.getDeclaredMethod("disconnectClient");
            disconnect.setAccessible(true);
            disconnect.invoke(helper);
        }
        for (Class<?> type : new Class<?>[] {MqttHelper.class, DatabaseHelper.class, DeviceModel.class,
                SecurityModel.class, ControlLinkStore.class, ProfileModel.class, NotificationHelper.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Fills LoginActivity's fields and presses its log-in button. */
    protected LoginActivity logIn(String user, String password) {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.account_et)).setText(user);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return login;
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, 30, condition);
    }

    /** As await, with another bound, for the app's own longer waits. */
    protected void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Lays the list out a pixel lower without measuring it, as a pass where a view above it grew. */
    static void layOut(android.widget.ListView list) {
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
    }

    protected <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The class of the next activity the given one started, or null. */
    protected String awaitNext(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        await("an activity to start", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /** The text of the message dialog (NoticeDialog / AskDialog) shown last. */
    protected String awaitDialogText() throws Exception {
        await("a message dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.notic_msg) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.notic_msg)).getText().toString();
    }
}
