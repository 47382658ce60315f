/*
 * Pulls setting-change logs from a remote service into the local SettingLog table, then hands the
 * newest stored ones to a caller. syncLogs stamps lastSyncTime, sends one "GL"/"EV" request that
 * starts from the newest stored time, and starts a thread that wakes every second until five
 * seconds pass with no new stamp. Each reply in the MQTT callback re-stamps the time and inserts
 * its records, while an empty or final reply backdates the stamp so the wait ends early. The
 * thread then reads every row newest first, passes the first 1000 to the callback and deletes the
 * rest on another thread. lastSyncTime is the state that the reply callback and the waiting thread
 * share.
 */
package com.callavo.smartlife.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.bean.SettingLog;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingLogSync {
    public DatabaseHelper dbHelper;
    public Dao<SettingLog, Long> settingLogDao;
    QueryBuilder queryBuilder;
    Context context;
    /**
     * The reply callback writes this and the waiting thread reads it, hence volatile; the wait
     * lasts while now minus this value is under 5000 ms.
     */
    volatile Long lastSyncTime = 0L;
    /**
     * Number of newest rows kept and returned; rows beyond it are deleted after each load.
     */
    int batchSize = 1000;
    // 初始化 AppSettings
    AppSettings settings;
    public SettingLogSync(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
        settings = new AppSettings(context);
        if (settingLogDao == null) {
            try {
                settingLogDao = dbHelper.getDao(SettingLog.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The loaded logs arrive on the background waiting thread, not the main thread, so the
     * receiver must post any UI work itself.
     */
    public interface LogCallback {
        void onLogsLoaded(JSONArray logs);
    }

    // 查询本地日志 JSONArray
    private JSONArray loadLogsAsJson() {
        // Each row becomes an object with the keys id, M, U, E, V and T; the id is kept so that
        // deleteOldLogs can remove rows by it.
        JSONArray logsJson = new JSONArray();
        try {
            QueryBuilder queryBuilder = settingLogDao.queryBuilder();
            // false gives descending order, so index 0 is the newest log and the cut in
            // limitAndPurge keeps the newest ones.
            queryBuilder.orderBy("datetime", false);
            List<SettingLog> logDataList = queryBuilder.query();
            for (SettingLog log : logDataList) {
                JSONObject logJson = new JSONObject();
                logJson.put("id", log.getId());
                logJson.put("M", log.getMac_address());
                logJson.put("U", log.getUser());
                logJson.put("E", log.getEvent());
                logJson.put("V", log.getValue());
                logJson.put("T", log.getDatetime());
                logsJson.put(logJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because the return sits in finally, whatever was collected is still passed on if the
            // query fails, for example an empty array.
            return limitAndPurge(logsJson);
        }
    }

    private JSONArray limitAndPurge(JSONArray logsJson){
        JSONArray selectedLogs ;
        // 取前 batchSize 筆
        if (logsJson.length() >= batchSize) {
            selectedLogs = new JSONArray();
            try {
                for (int i = 0; i < batchSize; i++) {
                    selectedLogs.put(logsJson.get(i));
                }
                deleteOldLogs(logsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return selectedLogs;
        }else {
            selectedLogs = logsJson;
        }
        return selectedLogs;
    }

    /**
     * Returns the unix time of the newest row. When the table is empty, the failure on the missing
     * row is discarded by the return in finally, so 0 comes back.
     */
    private Long getLatestDatetime(){
        Long res = 0L;
        queryBuilder = settingLogDao.queryBuilder();
        try {
            queryBuilder.orderBy("datetime", false);
            SettingLog data = (SettingLog) queryBuilder.queryForFirst();
            res=data.getDatetimeUnix();
        }catch (SQLException e){
            e.printStackTrace();
        }finally {
            return res;
        }
    }

    // 背景線程刪除 batchSize 筆後的舊資料
    private void deleteOldLogs(JSONArray logsJson) {
        // The thread is not awaited, so the caller may receive the trimmed array before the extra
        // rows are gone; a failed delete is logged and the loop moves on to the next id.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = batchSize; i < logsJson.length(); i++) {
                    try {
                        JSONObject logJson = logsJson.getJSONObject(i);
                        // 刪除舊資料
                        settingLogDao.deleteById(logJson.getLong("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void fetchRemoteLogs() {
        JSONObject sSend = new JSONObject();
        try {
            sSend.put("C", "GL");
            sSend.put("B", "EV");
            // T carries the newest local time, or 0 for an empty table, as the point from which
            // logs are requested.
            sSend.put("T", getLatestDatetime());
            NhrApp.getDataStore().requestLog(sSend.toString(), new MqttCallbacks.LogCallback() {
                @Override
                public void onLog(String str) {
                    // Every reply, whatever its content, pushes the waiting thread's five-second
                    // deadline forward.
                    lastSyncTime = System.currentTimeMillis();
                    Logger.debug("msg","settingLogDao.o:"+str);
                    try {
                        boolean isLast = false;
                        JSONObject jsonObj = new JSONObject(str);
                        if (jsonObj.optString("C").equals("GL") &&
                                jsonObj.optString("B").equals("EV")) {
                            JSONArray arr = jsonObj.getJSONArray("A");
                            if (arr.length() == 0) {
                                // Backdating by 6000 ms puts now minus lastSyncTime above 5000, so
                                // the waiting loop exits at its next one-second check.
                                lastSyncTime = System.currentTimeMillis() - 6000L;
                            } else {
                                List<SettingLog> logs = new ArrayList<>();
                                // 遍歷A中的所有元素
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject item = arr.getJSONObject(i);
                                    // 檢查 H 是否為 "1"
                                    if (item.optString("H").equals("1")) {
                                        // 將符合條件的資料存入新陣列
                                        SettingLog data = new SettingLog();
                                        data.setMac_address(item.optString("M"));
                                        data.setUser(item.optString("U"));
                                        data.setValue(item.optString("V"));
                                        data.setEvent(item.optString("E"));
                                        data.setDatetime(item.optLong("T", 0));
                                        logs.add(data);
                                    } else if (item.optString("H").equals("0")) {
                                        Logger.debug("msg","Get getLogCallback H=0");
                                        isLast = true;
                                        break;
                                    }
                                }
                                final boolean finalIsLast = isLast;
                                // All of one reply's records are inserted in a single transaction,
                                // so a failing insert leaves none of that reply stored.
                                TransactionManager.callInTransaction(settingLogDao.getConnectionSource(),
                                    new Callable<Void>() {
                                        @Override
                                        public Void call() throws SQLException {
                                            // 將解析後的資料保存到資料庫中
                                            for (SettingLog data : logs) {
                                                settingLogDao.create(data);
                                            }
                                            // The end is taken only when H "0" arrived with fewer
                                            // than 30 records before it; otherwise the wait runs
                                            // until five seconds pass without another reply.
                                            if(finalIsLast && logs.size() < 30) {// 歷史資料已同步完
                                                lastSyncTime = System.currentTimeMillis() - 6000L;
                                            }
                                            return null;
                                        }
                                    });
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // 對外同步接口
    public void syncLogs(final LogCallback callback) {
        // 設置 Demo 模式
        lastSyncTime = System.currentTimeMillis();
        // lastSyncTime was just stamped, so the waiting thread starts with a full five seconds.
        // This flag is set on this object's own AppSettings instance and cleared again just before
        // the callback runs.
        settings.isDemoMode = true;

        // 發送遠端請求
        fetchRemoteLogs();

        // 開啟背景線程，每秒檢查一次
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: with replies at 0.8 s and 2.1 s, the loop exits at the first check that
                // falls at least 5 s after 2.1 s. The callback still gets the local rows if no
                // reply ever arrives.
                while (System.currentTimeMillis() - lastSyncTime < 5000) { // 5秒更新
                    Logger.debug("msg","等待更新-getSensorLog");
                    try {
                        Thread.sleep(1000); // 每秒檢查一次
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 關閉 Demo 模式
                settings.isDemoMode = false;
                // 回傳日志数据
                callback.onLogsLoaded(loadLogsAsJson());
            }
        }).start();
    }
}
