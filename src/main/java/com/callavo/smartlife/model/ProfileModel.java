/*
 * Stores alert profiles in ORMLite and keeps each listed device's profile name in step with them.
 * A profile's alert_sensor is a semicolon-separated list of device ids. saveProfileInternal writes
 * the row, then syncAlertSensors names the devices now listed and clears the name on devices
 * dropped from the list. saveAllProfiles rebuilds the table from a gateway list that names sensors
 * by MAC, and reportProfiles publishes the reverse mapping in the same JSON shape. Device lookups
 * share one lazily created query builder.
 */
package com.callavo.smartlife.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.bean.Profile;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.mqtt.MqttCallbacks.ResultCallback;
import com.callavo.smartlife.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModel {

	/**
	 * requestProfileList calls onProfilesLoaded with the stored profiles after a successful RT/PF
	 * request, and onListComplete after a failed one.
	 */
	public interface ProfileListCallback{
		public void onListComplete();
		public void onProfilesLoaded(List<Profile> profileList);
	}
	/**
	 * onSaveError gets a fixed message when a write reports a negative change count, and an empty
	 * message from saveAllProfiles.
	 */
	public interface ProfileSaveCallback{
		public void onSaveSuccess();
		public void onSaveError(String message);
	}
	
	Dao<Profile, Long> profileDao;
	Dao<Device, Long> deviceDao;
	DatabaseHelper dbHelper;
	Context context;
	QueryBuilder profileQuery;
	QueryBuilder deviceQuery;
	public ProfileModel(Context context){
		this.context = context;
		dbHelper = DatabaseHelper.getInstance(context);
		if(profileDao == null){
	    	try {
	    		profileDao = dbHelper.getDao(Profile.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	    }
		
		
		if(deviceDao == null){
	    	try {
	    		deviceDao= dbHelper.getDao(Device.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	    }
	}
	static ProfileModel instance;
	
	public static synchronized ProfileModel getInstance(Context context) {
        if (null == instance) {
        	instance = new ProfileModel(context);
        }
        return instance;
    }
	
	/**
	 * A null id means a new profile: it is created and has no previous sensor list. Otherwise the
	 * stored list is read before the update so syncAlertSensors can clear dropped devices. An
	 * SQLException is printed and no callback runs.
	 */
	private void saveProfileInternal(Profile p,ProfileSaveCallback callback){
	    if(profileQuery == null){
	    	profileQuery = profileDao.queryBuilder();
	    }
	    try {
	    	String oldAlertSensor = p.getId() == null ? "" : getProfileById(p.getId()).getAlert_sensor();
	    	Dao.CreateOrUpdateStatus status;
			if(p.getId() == null){ 
				
				int add_result = profileDao.create(p);
				status = new Dao.CreateOrUpdateStatus(true,false,add_result);
			}else{
				int update_result = profileDao.update(p);
				status = new Dao.CreateOrUpdateStatus(false,true,update_result);
			}
			// callback may be null, as saveAllProfiles passes it, so each call is guarded.
			if(status.getNumLinesChanged() > -1){
				syncAlertSensors(p, oldAlertSensor);
				if(callback != null){
					callback.onSaveSuccess();
				}
			}else{
				if(callback != null){
					callback.onSaveError("不明的錯誤原因");
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the first profile with this name, or null when none matches or the query fails.
	 */
	public Profile getProfileByName(String name){
		Profile profile = null;
		
		try {
			if(profileQuery == null){
				profileQuery = profileDao.queryBuilder();
			}
			profileQuery.where().eq("profile_name", name);
			profile = (Profile) profileQuery.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			return profile;
		}
	}
	/**
	 * Returns null, not an empty list, if the query fails.
	 */
	public List<Profile> getAllProfiles(){

		List<Profile> profileList = null;
		
			try {
				profileList = profileDao.queryForAll();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		
		
			return profileList;
	}
	/**
	 * Clears the profile name on each listed device before deleting the row by id; empty segments,
	 * such as an empty list yields, are skipped.
	 */
	public void deleteProfile(Profile profile){

		try {
			String[] ids = profile.getAlert_sensor().split(";");
			for(String id :ids){
				if(id.length() >= 1){
					setProfileNameForDevice(Long.valueOf(id),"");
				}
			}
			profileDao.deleteById(profile.getId());
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Devices listed in p get p's name. Ids in the row as stored before this save that p no longer
	 * lists get an empty name. Every non-empty segment must parse as a long.
	 */
	private void syncAlertSensors(Profile p, String oldAlertSensor) {
		// With old "3;5;" and new "5;7;", devices 5 and 7 get the profile name, "5" is struck from
		// the old list, and device 3 is cleared; split drops the trailing empty segment.
		String[] oldIdArray = oldAlertSensor.split(";");
		// Copied into a LinkedList because the Arrays.asList view does not support remove.
		List<String> oldIdlist = new LinkedList<String>(Arrays.asList(oldIdArray));
		String[] newIdArray = p.getAlert_sensor().split(";");
		for(String newId: newIdArray){
			if(newId.length() >= 1){
				setProfileNameForDevice(Long.valueOf(newId),p.getProfile_name());
				if(p.getId() != null){
					oldIdlist.remove(newId);
				}
			}
		}
		for(String id : oldIdlist){
			if(id.length()>=1){
			setProfileNameForDevice(Long.valueOf(id), "");
			}
		}
		
		
	}
	/**
	 * Returns null when no profile has this id, and a new empty Profile only if the query throws.
	 */
	private Profile getProfileById(Long id) {
		Profile prof = new Profile();
		try {
			prof = profileDao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return prof;
	}
	/**
	 * Synchronized, so two calls to saveProfile cannot interleave their read of the old sensor
	 * list with the device renames.
	 */
	public synchronized void saveProfile(Profile p, ProfileSaveCallback callback) {
		Logger.info("ProfileModel", "saveProfile");
		saveProfileInternal(p, callback);
	}
	
	 /**
	  * Runs on a new thread that polls once a second, with no time limit, until the data store
	  * reports a connection, then sends RT with B set to PF; on success the profiles are read back
	  * from the database.
	  */
	 public void requestProfileList(final ProfileListCallback callback){
		new Thread(new Runnable(){

			@Override
			public void run() {
				while(!(NhrApp.getDataStore().isConnected())){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
		
				JSONObject jsonCmd = new JSONObject();
			    try{
			    jsonCmd.put("C", "RT");
			    jsonCmd.put("B", "PF");
			     }catch(JSONException e){e.printStackTrace();}
			    final String command = jsonCmd.toString();
			    NhrApp.getDataStore().requestResult(command, new ResultCallback(){
					@Override
					public void onSuccess() {
						callback.onProfilesLoaded(getAllProfiles());
						
					}
					@Override
					public void onFailure() {
						callback.onListComplete();
						
					}
					
				});
			     
			}
			
		}).start();
		
	}
	 public void saveAllProfiles(JSONArray profiles, ProfileSaveCallback callback){
		 // Runs dbHelper.clearProfile() before saving each entry as a new profile.
		 dbHelper.clearProfile();
		 for(int i =0 ; profiles.length() > i;i++){
			try{
				JSONObject obj = profiles.getJSONObject(i);
				Profile profile = new Profile();
				profile.setProfile_name(obj.optString("P"));
				// A is a list of objects keyed M whose MACs become local device ids; V equal to 1
				// turns the alert on.
				profile.setAlert_sensor(buildDeviceIdList(obj.getJSONArray("A")));
				profile.setIs_alert(obj.optInt("V") == 1 ? true:false);
				saveProfileInternal(profile, null);
				
			}catch(Exception e){
				// The first failing entry ends the loop: entries saved before it stay, later ones
				// are skipped, and onSaveSuccess is reached only when all succeed.
				callback.onSaveError("");
				e.printStackTrace();
				return;
			}
		
		 }
		 callback.onSaveSuccess();
	 }
	 
	
	/**
	 * Produces ids such as "4;9;" with a trailing semicolon, the form syncAlertSensors and
	 * reportProfiles split; MACs with no stored device and entries that are not objects are
	 * skipped.
	 */
	private String buildDeviceIdList(JSONArray sensors){
		StringBuffer idList =new StringBuffer(); 
		
		for(int i =0; sensors.length() > i;i++){
			try {
				JSONObject sensor = sensors.getJSONObject(i);
				Device device = findDeviceByMac(sensor.optString("M"));
				if(device != null){
					idList.append(device.getId()+";");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return idList.toString();
		
	}
	
	/**
	 * Returns null when no device has the MAC, and a new empty Device only when the query throws.
	 */
	private Device findDeviceByMac(String mac){
		Device de = new Device();
		try {
		    	if(deviceQuery == null){
		    		deviceQuery = deviceDao.queryBuilder();
		    	}
			deviceQuery.where().eq("mac_address", mac);
			de = (Device)deviceQuery.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return de;
	}
	private Device findDeviceById(Long id){
		Device de = new Device();
		try {
		    	if(deviceQuery == null){
		    		deviceQuery = deviceDao.queryBuilder();
		    	}
			deviceQuery.where().eq("id", id);
			
			de = (Device)deviceQuery.queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return de;
	}
	/**
	 * Does nothing when no device has this id.
	 */
	private void setProfileNameForDevice(Long id,String p_name){
		if(deviceQuery == null){
			deviceQuery = deviceDao.queryBuilder();
		}
		try {
			Device device = (Device)deviceQuery.where().idEq(id).queryForFirst();
			
			if(device != null){
				device.setProfileName(p_name);
				deviceDao.update(device);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns devices whose control_type is 0, or an empty list if the query fails.
	 */
	public List<Device> getControlDevices(){
		List<Device> device_list = new ArrayList<Device>();
		try {
			if(deviceQuery == null){
				deviceQuery = deviceDao.queryBuilder();
			}
	    	deviceQuery.where().eq("control_type", 0);
	    	device_list = deviceQuery.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return device_list;
	}

	/**
	 * Publishes C set to PF and L as a list whose items carry P, A as objects keyed M, and V as 1
	 * or 0, the shape saveAllProfiles reads; ids with no stored device are left out and no reply
	 * is awaited.
	 */
	public void reportProfiles() {
		JSONObject jsonCmd = new JSONObject();
		JSONArray jsonAry = new JSONArray();
		
		List<Profile> profiles = getAllProfiles();		
		try {
			
			for(Profile profile : profiles){
				JSONObject json = new JSONObject();
				JSONArray list = new JSONArray();	
				String[] ids = profile.getAlert_sensor().split(";");
				for(String id: ids){
					if(id.length() >= 1){
						Device sensor = findDeviceById(Long.parseLong(id));
						if(sensor == null)
							continue;
						JSONObject jsonItem = new JSONObject();
						jsonItem.put("M", sensor.getMac_address());
						list.put(jsonItem);
					}
				}
				
				json.put("P", profile.getProfile_name());
				json.put("A", list);
				json.put("V", profile.is_alert() ? 1:0);
				jsonAry.put(json);
			}
			jsonCmd.put("C", "PF");
			jsonCmd.put("L", jsonAry);
			String command = jsonCmd.toString();
			NhrApp.getDataStore().publishToGateway(command);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
