/*
 * Watches the gateway link in the background with a timer task that compares the last callback
 * time with the clock and the phone's active network. While callbacks are more than 60 seconds
 * old, it first publishes reconnect requests, then raises an offline notice, may stop itself, and
 * marks the stored gateway device as unlinked. The timing and retry values are public statics, so
 * they are shared with other classes and outlive any one service instance. onCreate starts the
 * check only while serviceRunning is false, and onDestroy or stopService clears that flag.
 */
package com.callavo.smartlife;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.notice.NotificationHelper;
import com.callavo.smartlife.util.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NhrService extends Service {
    // 断线开始、上次恢复处理与上次回调的时间，以及重连状态
    public static Long offlineSince = 0L;
    /**
     * Limits the offline recovery to once per 30 minutes; at 0 the first recovery is not held
     * back.
     */
    public static Long lastRecoveryTime = 0L;
    public static Long lastCallbackTime = 0L;
    public static boolean serviceRunning = false;
    /**
     * Values 0 to 4 allow another reconnect request; at 5 the stale branch switches to recovery.
     */
    public static int reconnectAttempts = 0;
    /**
     * Keeps the offline notice to one showing until a fully healthy check clears it.
     */
    public static boolean recoveryInProgress = false;

    /**
     * Created in every onCreate but scheduled only when the static flag allows a start.
     */
    Timer timer;
    Context context;

    String logTag     = NhrService.class.getSimpleName();

    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;


    int checkCount = 0;
    private void startAutoCheck()
    {
        Logger.info(logTag, "autoCheckGateway start...");

        // 30秒后开始，每10秒检查一次连接状态
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read fresh on every tick, so both branches below test the same snapshot.
                networkInfo = connectivityManager.getActiveNetworkInfo();
                Logger.debug("msg", "MqttConnect mNetworkInfo:" + networkInfo);
                // 超过60秒没有收到回调
                Logger.debug("msg", "======  autoCheckGateway =======" + lastCallbackTime + " " + System.currentTimeMillis());
                // A callback time of 0 skips this branch. Example: last callback at 100000 ms and
                // now 170000 ms gives 70000 > 60000, so the stale branch runs.
                if ( lastCallbackTime > 0 && System.currentTimeMillis()- lastCallbackTime > 60000) {
                    Logger.debug("msg", "==================================");
                    Logger.debug("msg", "MqttConnectHelper.isConnect:" + NhrApp.getDataStore().isConnected());
                    Logger.debug("msg", "MqttConnectHelper.isCallback:" + (System.currentTimeMillis() - lastCallbackTime));
                    Logger.debug("msg", "==================================");
                    // At the 10-second period, five stale ticks in a row publish requests, and the
                    // sixth falls through to recovery.
                    if ( reconnectAttempts < 5 ) {
                        reconnectAttempts ++;
                        try {
                            JSONObject json = new JSONObject();
                            json.put("C", "AR");
                            if(NhrApp.getDataStore() != null)
                            {
                                NhrApp.getDataStore().publishToGateway( json.toString() );
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if ( System.currentTimeMillis() - lastRecoveryTime > 30 * 60 * 1000 ) {
                            lastRecoveryTime = System.currentTimeMillis();
                            if (!recoveryInProgress) {
                                recoveryInProgress = true;
                                NotificationHelper.getInstance(context).notifyOffline();
                                // Stopping the service here cancels this timer through onDestroy.
                                if (!HomePageActivity.polling) stopService(context);
                            }
                        }
                        // Runs on every stale tick past the retry limit, even when the throttled
                        // recovery above is skipped.
                        DeviceModel deviceRepository = DeviceModel.getInstance(context);
                        Device gatewayDevice = deviceRepository.getGatewayDevice();
                        gatewayDevice.setLink_status(0);
                        deviceRepository.updateDevice(gatewayDevice);
                    }
                } else {
                    // With no network and offlineSince at 0, the time test fails, so the outage
                    // start is stamped below.
                    if ( networkInfo != null && networkInfo.isConnected() || (System.currentTimeMillis() - offlineSince) <= 30 * 60 * 1000 ) {
                       // All counters reset only when the network, the data store and a callback
                       // under 60 seconds old all agree.
                       if ( networkInfo != null && networkInfo.isConnected() && NhrApp.getDataStore().isConnected() && lastCallbackTime > 0 && System.currentTimeMillis() - lastCallbackTime < 60000 ) {
                           lastRecoveryTime = 0L;
                           offlineSince     = 0L;
                           reconnectAttempts= 0;
                           recoveryInProgress = false;
                       } else {
                           Logger.info(logTag, "check autoCheckGateway dead updateTime:" + lastCallbackTime + " checkDissconnectTime:" + 60000);
                       }
                    } else {
                        // Offline ticks within 30 minutes of this stamp take the logging path;
                        // after 30 minutes the stamp moves forward.
                        offlineSince = System.currentTimeMillis();
                    }
                }
                // 约每90次检查刷新一次连接
                if ( checkCount++ > 90 ) {
                    // The post-increment compare resets on the 92nd tick, about every 920 seconds.
                    checkCount=0;
                    NhrApp.getDataStore().sendAlife();
                }
            }
        }, 30*1000, 10*1000);
    }

    /**
     * The flag is cleared first so the next onCreate schedules the check again.
     */
    public static void stopService( Context context ) {
        serviceRunning = false;
        context.stopService(new Intent(context, NhrService.class));
    }

    /**
     * On Lollipop and later, returns true if any task from getAppTasks has a base intent in this
     * package; older versions check only the top activity of the first running task. A missing
     * ActivityManager or an exception gives false.
     */
    public static boolean isAppInForeground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            for (final ActivityManager.AppTask appTask : appTasks) {
                if (appTask.getTaskInfo().baseIntent.getComponent().getPackageName().equals(context.getPackageName())){
                    return true;
                }
            }

        } else {
            try{
                final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                for (final ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
                    final String pkgForegroundName = taskInfo.topActivity.getPackageName();
                    if (pkgForegroundName.equals(context.getPackageName())) return true;
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("msg", "***** onBind ***** ");
        // Each bind gets a new empty binder that offers no methods.
        return new NhrBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(logTag, "onCreate");
        context = this;
        timer = new Timer();
        connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Because the flag is static, a second onCreate while it is true sets up fields but
        // neither schedules a check nor resets the stamps.
        if (!serviceRunning) {
            Logger.debug("msg", "*** service onCreate ***");
            serviceRunning = true;
            // Gives a 60-second grace period counted from creation; the first check runs 30
            // seconds later.
            lastCallbackTime = System.currentTimeMillis();
            lastRecoveryTime = 0L;
            offlineSince = 0L;
            startAutoCheck();
        }
    }

    @Override
    public void onDestroy() {

        serviceRunning = false;

        if(timer != null){
            timer.cancel();
        }
        timer = null;

        Logger.info(logTag, "**** onDestroy ****");
        super.onDestroy();
    }

    public class NhrBinder extends Binder {
    }
}
