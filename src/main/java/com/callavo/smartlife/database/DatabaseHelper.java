/*
 * Owns the app's SQLite database file through ORMLite. It creates the six entity tables on first
 * open, hands out cached DAOs, and offers one method per table that deletes every row. getInstance
 * keeps one helper per process, so callers using it share one DAO cache. Each clear method logs,
 * runs TableUtils.clearTable, and on failure logs and prints the exception instead of throwing, so
 * callers get no signal that a clear failed.
 */
package com.callavo.smartlife.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.callavo.smartlife.bean.ControlLink;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.bean.DeviceLog;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.bean.Profile;
import com.callavo.smartlife.bean.SettingLog;
import com.callavo.smartlife.util.Logger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper{

	private static DatabaseHelper instance;
	// DAO cache keyed by entity class simple name
	private Map<String, Dao> daoMap = new HashMap<>();

	public DatabaseHelper(Context context) {
		// Opens nhr_life.db at schema version 1 with no cursor factory; onCreate runs only when
		// that database does not yet exist.
		super(context, "nhr_life.db", null, 1);
	}

	/**
	 * The first caller's Context is the one kept; later calls return the same helper whatever
	 * Context they pass.
	 */
	public static synchronized DatabaseHelper getInstance(final Context context) {
		if(instance == null){
			synchronized(DatabaseHelper.class){
				if(instance == null){
					instance = new DatabaseHelper(context);
				}
			}
		}
		return instance;
	}

    public void clearGateway(){
        Logger.debug("msg", "*** clearGatewayInfo ***");
        try {
            // Deletes the rows but keeps the table, so no createTable call is needed before the
            // table is reused.
            TableUtils.clearTable(getConnectionSource(), Gateway.class);
        } catch (Exception e) {
            Logger.debug("msg", "*** clearGatewayInfo ***" + e.toString());
            e.printStackTrace();
        }
    }

    public void clearDeviceLog(){
        Logger.debug("msg", "*** clearDeviceLog ***");
        try {
            TableUtils.clearTable(getConnectionSource(), DeviceLog.class);
        } catch (SQLException e) {
            Logger.debug("msg", "*** clearDeviceLog ***" + e.toString());
            e.printStackTrace();
        }
    }

    public void clearSettingLog(){
        Logger.debug("msg", "*** clearSettingLog ***");
        try {
            TableUtils.clearTable(getConnectionSource(), SettingLog.class);
        } catch (SQLException e) {
            Logger.debug("msg", "*** clearSettingLog ***" + e.toString());
            e.printStackTrace();
        }
    }

	public void clearControlLink(){
		Logger.debug("msg", "*** clearControlLink ***");
		try {
			TableUtils.clearTable(getConnectionSource(), ControlLink.class);
		} catch (SQLException e) {
			Logger.debug("msg", "*** clearControlLink ***" + e.toString());
			e.printStackTrace();
		}
	}

	public void clearDevice() {
		Logger.debug("msg", "*** clearDevice ***");
		try {
			TableUtils.clearTable(getConnectionSource(), Device.class);
		} catch (SQLException e) {
			Logger.debug("msg", "*** clearDevice ***" + e.toString());
			e.printStackTrace();
		}
	}
	
	public void clearProfile() {
		Logger.debug("msg", "*** clearProfile ***");
		try {
			TableUtils.clearTable(getConnectionSource(), Profile.class);
		} catch (SQLException e) {
			Logger.debug("msg", "*** clearProfile ***" + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		// On a miss or a cached null, asks ORMLite for the DAO and stores it, so later calls for
		// the same class return the same object.
		Dao dao = null;
		String className = clazz.getSimpleName();
		if(daoMap.containsKey(className)){
			dao = daoMap.get(className);
		}
		if(dao == null){
			dao = super.getDao(clazz);
			daoMap.put(className, dao);
		}
		return (D) dao;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			Logger.debug("msg", "*** Database onCreate ***");
			// All six creates share one try block, so if one throws, the tables after it are not
			// created and the error is only printed.
			TableUtils.createTable(connectionSource, Device.class);
			TableUtils.createTable(connectionSource, Profile.class);
			TableUtils.createTable(connectionSource, ControlLink.class);
			TableUtils.createTable(connectionSource, SettingLog.class);
			TableUtils.createTable(connectionSource, DeviceLog.class);
			TableUtils.createTable(connectionSource, Gateway.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Logger.debug("msg", "*** Database onUpgrade ***");

	}
	
}
