/*
 * Turns raw values into short display text. formatValue and truncateDecimal pass boxed Double,
 * Integer and Long through the shared "#.##" pattern and handle any other value by splitting its
 * text at dots. parseProperties and parseJsonToMap read a whole string into a map and run every
 * value through formatValue, while formatUnixTime prints unix seconds in the device time zone.
 */
package com.callavo.smartlife.objs;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFormatUtil {
    static DecimalFormat decimalFormat = new DecimalFormat("#.##");
    static SimpleDateFormat sdf = null;

    /**
     * Numbers get at most two decimals with trailing zeros dropped: 3.14159 becomes "3.14" and 2.0
     * becomes "2". Other values keep one digit after the first dot, so "12.345" becomes "12.3";
     * text with no dot, such as "abc", makes split[1] fail and is returned unchanged.
     */
    public static Object formatValue(Object value) {
        try {
            if (value instanceof Double) {
                value = decimalFormat.format(value);
            } else if (value instanceof Integer) {
                value = decimalFormat.format(value);
            } else if (value instanceof Long) {
                value = decimalFormat.format(value);
            } else {
                try {
                    String[] split = value.toString().split("\\.");
                    value = split[0] + "." + split[1].substring(0, 1);
                } catch (Exception ignored) { }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The input is in seconds and is multiplied by 1000 for Date, so 0 prints the epoch start in
     * the default zone. The formatter is created once and shared by all callers.
     */
    public static String formatUnixTime(Long unix) {
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
        }
        return sdf.format(new Date(unix * 1000L));
    }

    /**
     * Expects Map-style text such as "{a=1, b=2.55}". The outer braces are cut, each ", " becomes
     * a line break, and Properties reads the key=value lines, giving a="1" and b="2.5". Null or
     * empty input yields an empty map.
     */
    public static Map parseProperties(String propertiesString){
        Map<String, Object> keyValueMap = null;
        if (null != propertiesString && propertiesString.length() >= 1){
            Properties properties = new Properties();
            // 将字符串转换为Reader
            try {
                propertiesString = propertiesString.substring(1, propertiesString.length() - 1);
                propertiesString = propertiesString.replace(", ", "\n");
                properties.load(new StringReader(propertiesString));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 遍历properties对象中的所有键值对并添加到Map中
            keyValueMap = new HashMap<>();
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                // Properties values are strings, so formatValue takes its one-decimal text branch
                // here.
                entry.setValue(formatValue(entry.getValue()));
                keyValueMap.put((String) entry.getKey(), entry.getValue());
            }
        } else {
            keyValueMap = new HashMap<>();
        }
        return keyValueMap;
    }

    /**
     * Works like formatValue for numbers, but other values lose everything from the first dot
     * without rounding, so "12.7" becomes "12".
     */
    public static Object truncateDecimal(Object value) {
        try {
            if (value instanceof Double) {
                value = decimalFormat.format(value);
            } else if (value instanceof Integer) {
                value = decimalFormat.format(value);
            } else if (value instanceof Long) {
                value = decimalFormat.format(value);
            } else {
                try {
                    String[] split = value.toString().split("\\.");
                    value = split[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Map parseJsonToMap(String jsonString) {
        Map<String, Object> map = new HashMap<>();
        try {
            // JSON numbers arrive as Integer, Long or Double and get the "#.##" form; an empty
            // string, or text that fails to parse, leaves the map empty.
            if (jsonString.length() >= 1) {
                JSONObject json = new JSONObject(jsonString);
                Iterator<String> keys = json.keys();
                // 遍歷 JSON 的所有鍵值對
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object item = formatValue(json.opt(key));
                    map.put(key, item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }
}
