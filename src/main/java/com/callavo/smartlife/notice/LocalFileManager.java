package com.callavo.smartlife.notice;

import android.os.Handler;
import android.os.Looper;

import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's files on the phone, all kept in StorageConfig.dcimDirectory.
 */
public class LocalFileManager {
    private static final String tag = LocalFileManager.class.getSimpleName();
    private static final String RECORD_SUFFIX = ".mp4";

    /**
     * The recordings on the phone as [{"F": name without ".mp4"}], newest first (the names start
     * with their yyyyMMdd_HHmmss time). Empty when the directory does not exist yet.
     */
    public static JSONArray listRecords() {
        JSONArray records = new JSONArray();
        File[] files = new File(StorageConfig.dcimDirectory).listFiles();
        if (files == null) {
            return records;
        }
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(RECORD_SUFFIX)) {
                names.add(name.substring(0, name.length() - RECORD_SUFFIX.length()));
            }
        }
        Collections.sort(names, Collections.<String>reverseOrder());
        for (String name : names) {
            try {
                JSONObject record = new JSONObject();
                record.put("F", name);
                records.put(record);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    /**
     * Fetches every file of files (each a URL, or a path relative to prefix) on a background
     * thread and saves it as dcimDirectory + name.replace(prefix, ""). The callback runs on the
     * main thread: onSuccess when all were saved, onFailure as soon as one fails or when the list
     * is empty.
     */
    public static void downloadFiles(final String prefix, final JSONArray files, final MqttCallbacks.ResultCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = fetchAll(prefix == null ? "" : prefix, files);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean fetchAll(String prefix, JSONArray files) {
        if (files == null || files.length() == 0) {
            return false;
        }
        for (int i = 0; i < files.length(); i++) {
            String name = files.optString(i, "");
            if (name.isEmpty()) {
                return false;
            }
            String url = name.contains("://") ? name : prefix + name;
            File target = new File(StorageConfig.dcimDirectory + name.replace(prefix, ""));
            if (!fetch(url, target)) {
                Logger.warn(tag, "download failed:" + url);
                return false;
            }
        }
        return true;
    }

    /**
     * Writes to a ".part" file first, so an interrupted download never leaves a broken file under
     * the name the app looks for.
     */
    private static boolean fetch(String url, File target) {
        File part = new File(target.getPath() + ".part");
        URLConnection connection = null;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                return false;
            }
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (target.exists() && !target.delete()) {
                return false;
            }
            return part.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (part.exists()) {
                part.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
