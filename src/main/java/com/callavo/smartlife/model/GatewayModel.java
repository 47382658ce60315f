/*
 * Writes Gateway records to their own ORMLite table through a DAO taken from the shared
 * DatabaseHelper when each instance is built.
 */
package com.callavo.smartlife.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.database.DatabaseHelper;

import java.sql.SQLException;

public class GatewayModel {

	Context context;
	DatabaseHelper dbHelper;
	Dao<Gateway, Long> gatewayDao;
	
	public GatewayModel(Context context){
		this.context = context;
		dbHelper = DatabaseHelper.getInstance(context);
		if(gatewayDao == null){
	    	try {
	    		gatewayDao = dbHelper.getDao(Gateway.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	    }
	}
	
	public void saveGateway(Gateway gateway){
		try{
			// create inserts without looking for an existing row; SQL errors are only printed.
			gatewayDao.create(gateway);
		}catch(SQLException e){e.printStackTrace();
		}
	}
}
