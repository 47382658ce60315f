/*
 * Keeps a local table of device log rows, pulls new rows from the gateway over MQTT, and serves
 * them as JSON arrays capped at pageSize entries. syncLogs records a request time, sends a request
 * carrying the newest stored timestamp, and starts a thread. That thread waits until no reply has
 * updated lastRequestTime for 5 seconds, then queries the table and passes the result to the
 * callback. Each reply handler inserts its "H"="1" rows in one transaction and can push
 * lastRequestTime back so the wait ends early. Reads return rows newest first and delete rows
 * beyond pageSize in the background.
 */
package com.callavo.smartlife.model;

import android.content.Context;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.bean.DeviceLog;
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

public class DeviceLogStore {
    Context context;
    public DatabaseHelper dbHelper;
    public Dao<DeviceLog, Long> logDao;
    String tag = DeviceLogStore.class.getSimpleName();
    String defaultType = "1";
    QueryBuilder logQueryBuilder;
    AppSettings settings;
    /**
     * Written by the reply handler and read by the waiting thread in syncLogs, hence volatile; a
     * value set 6000 ms in the past ends the wait at its next check.
     */
    volatile Long lastRequestTime = 0l;
    /**
     * Reads keep at most this many of the newest rows; older rows are deleted.
     */
    int pageSize = 1000;

    public DeviceLogStore(Context ctx) {
        this.context = ctx;
        dbHelper = DatabaseHelper.getInstance(ctx);
        settings = new AppSettings(ctx);
        if (logDao == null) {
            try {
                logDao = dbHelper.getDao(DeviceLog.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public interface LogCallback {
        public void onLogs(JSONArray log);
    }

    /**
     * Supplies the datetime of the newest row as the starting point for the server request. With
     * an empty table, log is null and the return in finally discards the resulting exception, so 0
     * is returned.
     */
    private Long getLastLogTime() {
        logQueryBuilder = logDao.queryBuilder();
        Long last = 0l;
        try {
            logQueryBuilder.orderBy("datetime", false);
            DeviceLog log = (DeviceLog) logQueryBuilder.queryForFirst();
            last = log.getDatetimeUnix();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            return last;
        }
    }

    /**
     * Keeps the first pageSize entries, which are the newest because queryLogs sorts by datetime
     * descending, and passes the full array to deleteExtraLogs. With exactly 1000 entries nothing
     * is deleted; with 1200, entries 1000 to 1199 are.
     */
    private JSONArray trimToPageSize(JSONArray logs) {
        if (logs.length() >= pageSize) {
            JSONArray tmp = new JSONArray();
            try {
                for (int i = 0; pageSize > i; i++) {
                    tmp.put(logs.get(i));
                }
                //多餘的資料在背景刪掉
                deleteExtraLogs(logs);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                logs = tmp;
            }
        }
        return logs;
    }

    /**
     * Only type "1" filters on imP; any other value, including null, returns rows of every imP.
     */
    private JSONArray queryLogs(String type) {

        JSONArray arr = new JSONArray();
        try {
            QueryBuilder logQueryBuilder = logDao.queryBuilder();
            if (defaultType.equals(type)) {
                logQueryBuilder.orderBy("datetime", false).where().eq("imP", type);
            } else {
                logQueryBuilder.orderBy("datetime", false);
            }
            List<DeviceLog> logs = logQueryBuilder.query();
            for (DeviceLog log : logs) {
                JSONObject obj = new JSONObject();
                obj.put("id", log.getId());
                obj.put("M", log.getMac_address());
                obj.put("I", log.getCluster());
                obj.put("V", log.getValue());
                obj.put("T", log.getDatetime());
                obj.put("P", log.getImP());
                arr.put(obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return trimToPageSize(arr);
        }
    }

    private void fetchLogsFromServer() {
        JSONObject send = new JSONObject();
        try {
            send.put("C", "GL");
            send.put("B", "RP");
            send.put("T", getLastLogTime());
            NhrApp.getDataStore().requestLog(send.toString(), new MqttCallbacks.LogCallback() {
                @Override
                public void onLog(String data) {
                    // Every reply, whatever its content, extends the wait in syncLogs by resetting
                    // this time.
                    lastRequestTime = System.currentTimeMillis();
                    try {
                        Logger.info(tag, "is main thread:" + (Looper.myLooper() == Looper.getMainLooper()));
                        Logger.info(tag, "getData:" + data);
                        JSONObject sensorLog = new JSONObject(data);
                        if (sensorLog.optString("C").equals("GL") && sensorLog.optString("B").equals("RP")) {//data expected
                            JSONArray datalist = sensorLog.getJSONArray("A");

                            if (datalist.length() == 0) {
                                // Setting the time 6000 ms back puts the gap past the 5000 ms
                                // limit, so the waiting thread stops at its next check.
                                lastRequestTime = (System.currentTimeMillis() - 6000);
                                return;
                            }

                            final List<DeviceLog> logs = new ArrayList<DeviceLog>();
                            boolean complete = false;

                            for (int i = 0; i < datalist.length(); i++) {
                                JSONObject datarow = datalist.getJSONObject(i);
                                // Rows are read in order until the first H of "0"; rows after it,
                                // and rows with any other H, are ignored.
                                if (datarow.optString("H").equals("1")) {
                                    DeviceLog log = new DeviceLog();
                                    log.setMac_address(datarow.optString("M"));
                                    log.setValue(datarow.optString("V"));
                                    log.setCluster(datarow.optString("I"));
                                    log.setDatetime(datarow.optLong("T", 0));
                                    log.setImP(datarow.optString("P"));
                                    logs.add(log);
                                } else if (datarow.optString("H").equals("0")) {
                                    //0「代表資料 已經同步到最後一筆 」
                                    complete = true;
                                    Logger.debug("msg", "Get getLogCallback H=0");
                                    break;
                                }
                            }

                            final boolean complete1 = complete;
                            // Inserts the batch in one transaction, so a failing insert rolls back
                            // the whole batch; the exception is then caught below.
                            TransactionManager.callInTransaction(logDao.getConnectionSource(),
                                    new Callable<Void>() {
                                        public Void call() throws SQLException {
                                            for (DeviceLog log1 : logs) {
                                                logDao.create(log1);
                                            }
                                            //資料庫交易的過程比較耗時 確認insert完成後在重置
                                            if (complete1 && logs.size() < 30) {
                                                lastRequestTime = (System.currentTimeMillis() - 6000);
                                            }
                                            return null;
                                        }
                                    }
                            );
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes, on a new thread, the rows whose ids sit at positions pageSize and beyond; a failure
     * on one id is printed and the loop continues.
     */
    private void deleteExtraLogs(final JSONArray logs) {
        Thread deleteThr = new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = pageSize; logs.length() > i; i++) {
                    try {
                        JSONObject obj = logs.getJSONObject(i);
                        logDao.deleteById(obj.getLong("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        deleteThr.start();
    }

    public JSONArray getLogs(String type) {
        return queryLogs(type);
    }

    /**
     * Returns at once; the callback runs later on the new thread with queryLogs(type), once
     * replies have gone quiet. settings.isDemoMode stays true from here until the wait ends.
     */
    public void syncLogs(final String type, final LogCallback callback) {
        lastRequestTime = System.currentTimeMillis();
        settings.isDemoMode = true;
        fetchLogsFromServer();
        Thread th1 = new Thread(new Runnable() {
            @Override
            public void run() {
                // wait until no new log data has arrived for 5 seconds
                while (System.currentTimeMillis() - lastRequestTime < 5000) {
                    try {
                        Logger.debug(tag, "等待更新-getSensorLog");
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                settings.isDemoMode = false;
                callback.onLogs(queryLogs(type));
            }
        });
        th1.start();
    }
}
