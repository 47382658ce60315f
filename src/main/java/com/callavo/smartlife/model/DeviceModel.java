/*
 * Keeps the local ORMLite table of Device rows in step with device lists and property reports from
 * the gateway, and answers queries on it. saveAllDevices snapshots every stored row as a mirror.
 * saveDeviceData then upserts each reported device, plus the gateway row, in one transaction, and
 * deletes in a second transaction the mirror rows the report no longer contains, except the
 * gateway. updateDeviceValue merges one property change into a stored row. Both paths raise a
 * device's alert flag from property 0500 equal to 3, the alert_status setting and the alerting
 * profiles. A single shared instance holds the DAO and a lazily built query builder.
 */
package com.callavo.smartlife.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.bean.Profile;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.mqtt.MqttCallbacks.ResultCallback;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.objs.DataFormatUtil;
import com.callavo.smartlife.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModel {

	String tag = DeviceModel.class.getSimpleName();


	/**
	 * saveDeviceData calls onSaveSuccess after both transactions finish, and onSaveFailure from
	 * its catch of any exception.
	 */
	public interface DeviceSaveCallback{
		public void onSaveSuccess();
	    public void onSaveFailure();
	}
	
	/**
	 * requestDeviceList calls onDevicesLoaded with the stored rows when the AR request succeeds,
	 * and onListComplete when it fails.
	 */
	public interface DeviceListCallback{
		public void onListComplete();
		public void onDevicesLoaded(List<Device> deviceList);
	}
	
	public Dao<Device, Long> deviceDao;
	public DatabaseHelper dbHelper;
	Context context;
	QueryBuilder deviceQuery;
	AppSettings settings;
	
	
	/**
	 * Private, so instances come through getInstance; a failed getDao leaves deviceDao null after
	 * printing the stack trace.
	 */
	private DeviceModel(Context context){
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
        settings = new AppSettings(context);
        if(deviceDao == null){
        	try {
        		deviceDao = dbHelper.getDao(Device.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
	}

	static DeviceModel instance;
   
	/**
	 * The context of the first call is kept for the life of the instance; contexts passed later
	 * are ignored.
	 */
	public static synchronized DeviceModel getInstance(Context context) {
        if (null == instance) {
        	instance = new DeviceModel(context);
        }
        return instance;
    }
	    
	    /**
	     * deviceListMirror must hold the rows stored before this save; entries whose MAC is
	     * reported again are removed from it, so afterwards it holds only rows the report dropped.
	     * Reported devices are matched to rows by MAC (key M), so a known MAC updates its row in
	     * place.
	     */
	    private void saveDeviceData(JSONArray devices, final List<Device> deviceListMirror, final DeviceSaveCallback callback){
    	
			try {
				
				final List<Device> saveList = new ArrayList<Device>();
				
				// Relies on a gateway row created earlier by saveGateway; when none exists the
				// query yields null, setLink_status throws, and the outer catch reports
				// onSaveFailure.
				Device gateway =getGatewayDevice();
				gateway.setLink_status(1);
				saveList.add(gateway);
				
				
				for(int i = 0; devices.length() > i ; i++){
					JSONObject obj =devices.getJSONObject(i);
					String mac = obj.optString("M");
					Device device = getDeviceByMac(mac);
					if(device == null){
						device = new Device();
					}
					device.setMac_address(mac);
					device.setShort_address(obj.optString("N"));
					device.setDevice_type(obj.optString("D"));
					// An empty or absent NA falls back below to a name looked up from
					// DeviceDisplayTables for the type code.
					String dev_name = obj.optString("NA", "");
					JSONObject device_value = null;
					// Link quality comes from V.LinkQ; -1 marks it unknown when V is absent, is
					// not an object, or lacks LinkQ.
					try{
					if(obj.has("V")){
						device_value = obj.getJSONObject("V");
						device.setLink_quality(device_value.optInt("LinkQ", -1));
					}else{
						device.setLink_quality(-1);
					}
					}catch(JSONException e){e.printStackTrace();
						device.setLink_quality(-1);
					}
					String alertStatus = settings.getString("alert_status");
					// isSecurity here reads the flag already on the row from an earlier save,
					// because setSecurity runs further down; a device not yet stored has not had
					// it set by this method.
					if(device_value != null&&  3==device_value.optInt("0500") &&device.isSecurity()){
						// In mode S only devices whose id is listed by a profile with is_alert set
						// are flagged; in mode A every triggered security device is; any other
						// status flags nothing. This method only sets the flag, never clears it.
						if("S".equals(alertStatus)){
							try {
								List<Profile> profile_list = dbHelper.getDao(Profile.class).queryBuilder().where().eq("is_alert", true).query();
							
								Logger.info("DeviceModel", "AR saveDevice:"+alertStatus+ " listSize:"+ profile_list.size());
								
								if(profile_list.size() >0 ){
									for(Profile profile: profile_list){
										String sensors = profile.getAlert_sensor();
										Logger.info("DeviceModel", "AR saveDevice:"+sensors);
										if(!sensors.isEmpty()){
											String[] sensor_array = sensors.split(";");
											for(String id: sensor_array){
												// Profile sensor lists store row ids as text such as
												// "4;9;", so the id is compared as a string.
												if(device.getId().toString().equals(id)){
													device.setAlert(true);
												}
											}
										}
									}
								}
								
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}else if("A".equals(alertStatus)){
							device.setAlert(true);
						}
					}
					
					if(dev_name.length() <=0){
						device.setDevice_name(DeviceDisplayTables.getDeviceTypeName(device.getDevice_type(), context));
					}else{
						device.setDevice_name(dev_name);
					}
					device.setLink_status(obj.optInt("S"));
					
					// V is parsed from its string form into a map and stored as that map's
					// toString text, which updateDeviceValue later reads back with
					// DataFormatUtil.parseProperties.
					device.setDevice_value((DataFormatUtil.parseJsonToMap(obj.optString("V", ""))).toString());
					device.setControl_type(DeviceDisplayTables.getDeviceFlag(device.getDevice_type(),context));
					// True only when the type code D appears in DeviceDisplayTables.sensorCodes.
					device.setSecurity(Arrays.asList(DeviceDisplayTables.sensorCodes).contains(obj.optString("D")));
					device.setCluster_id(DeviceDisplayTables.getClusterList(obj.optString("D"), context));
					device.setIs_gateway(false);
					// devices still reported are removed from the mirror; what remains gets deleted below
					for(int j =0; deviceListMirror.size() > j;j++ ){
						Device duplicated = deviceListMirror.get(j);
						if(duplicated.getMac_address().equals(device.getMac_address())){
							// Only the first mirror entry with this MAC is removed.
							deviceListMirror.remove(j);
							break;
						}
					}					
					saveList.add(device);
					
				}
				
				
				
					// All upserts, the gateway first, share one transaction, so an SQLException
					// rolls back every row of this save and reaches the outer catch before any
					// deletion runs.
					TransactionManager.callInTransaction(deviceDao.getConnectionSource(),
					new Callable<Void>() {

					    public Void call() throws SQLException {

						for (Device device : saveList ) {
						    	deviceDao.createOrUpdate(device);
						}
						return null;
				            }
					});
					final List<Device> deleteList = new ArrayList<Device>();
					for(int i =0; deviceListMirror.size()>i; i++){
						Device d = deviceListMirror.get(i);
						// The gateway row is never deleted even though it stays in the mirror; its
						// MAC is read from the stored settings.
						if(d.getMac_address().equals(settings.getGatewayMac())){
							
						}else{
							deleteList.add(d);
						}
					}
					if(deleteList.size() >0){
					
					// Deletions run in their own transaction after the upserts commit, so a
					// failure here keeps the upserts but still reports onSaveFailure.
					TransactionManager.callInTransaction(deviceDao.getConnectionSource(),
						new Callable<Void>() {

					    public Void call() throws SQLException {

						for (Device device : deleteList ) {
						    	deviceDao.delete(device);
						}
						return null;
						    }
						});
					}
				
					callback.onSaveSuccess();
				
			    } catch (Exception e) {
				Logger.debug("saveDeviceData msg", e.toString());
				callback.onSaveFailure();
			    	e.printStackTrace();
				
			}
		    }
		    
	    
	    
	    /**
	     * Returns null when no row has this id or the query fails.
	     */
	    public Device getDeviceById(Long id){
	    	Device de = null;
	    	if(deviceQuery == null){
	    		deviceQuery = deviceDao.queryBuilder();
	    	}try {
				de = deviceDao.queryForId(id);
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
			return de;
			}
	    }
	 

	/**
	 * An empty MAC yields a new unsaved Device instead of a query; otherwise the first row with
	 * this MAC, or null when none matches or the query fails.
	 */
	public synchronized Device getDeviceByMac(String mac){
		Device device = null;

		if(mac.length() < 1){
			device = new Device();
		}else{
		
		try {
			device = deviceDao.queryBuilder().where().eq("mac_address", mac).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			
			return device;
		}}
		return device;
	}
   /**
    * Returns every row with gateway rows moved to the end and the others in stored order; if the
    * query throws, the empty list is returned.
    */
   public 	List<Device> getAllDevices(){
    	   List<Device> deviceList = new ArrayList<Device>();
    	 try {
			deviceList = deviceDao.queryForAll();
			if(deviceList.size() > 1){
			int i = 0;
			int j = 0;
			
				// move gateway entries to the end of the list
				while(deviceList.size() > i){
					if(deviceList.get(i).is_gateway()){
						Device dn = deviceList.get(i);
						deviceList.remove(i);
						deviceList.add(dn);
						j++;
						if(deviceList.size() -j <= i){
							break;
						}
						
					}else{
						i++;
					}
												
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	 Logger.info(tag , "getAllDeviceFromDB:"+ deviceList.size());
    	 return  deviceList;
    }
   /**
    * Writes every field of an already stored row; errors are only printed.
    */
   public void updateDevice(Device device){
	   try {
		deviceDao.update(device);
	} catch (SQLException e) {
		e.printStackTrace();
	}
   }
   public void saveGateway(Gateway gate){
	   try{
		   
		   // Creates the gateway row only when no gateway MAC is saved in settings or no row has
		   // that MAC, so repeated calls add no second row.
		   if(settings.getGatewayMac().length() <=0 || getDeviceByMac(settings.getGatewayMac()) == null){
			Device gateway = new Device();
			gateway.setMac_address(gate.getMac_address());
			// The short address field holds the wireless_2 and WAN MAC values joined by a
			// semicolon.
			gateway.setShort_address(gate.getWireless_2()+";"+gate.getWan_mac());
			gateway.setDevice_name(gate.getGateway_name());
			gateway.setDevice_type("FF");
			gateway.setLink_status(1);
			gateway.setDevice_value("");
			gateway.setProfileName("");
			gateway.setLink_quality(-1);
			gateway.setControl_type(-1);
			gateway.setSecurity(false);
			gateway.setCluster_id("");
			gateway.setAlert(false);
			// is_gateway true is what getGatewayDevice queries and what getAllDevices uses to move
			// this row to the end.
			gateway.setIs_gateway(true);
			deviceDao.create(gateway);
		}
		}catch(SQLException e){
			e.printStackTrace();
		}
   }
   
    /**
     * Sends the AR command and, on success, answers with rows read back through getAllDevices
     * rather than from the reply; a JSON error while building the command is printed and neither
     * callback runs.
     */
    public void requestDeviceList(final DeviceListCallback callback){
 
	   try{
		   
		    JSONObject jsonCmd = new JSONObject();
		    jsonCmd.put("C", "AR");
		    final String command = jsonCmd.toString();
			NhrApp.getDataStore().requestResult(command, new ResultCallback(){

				@Override
				public void onSuccess() {
					
					List<Device> deviceList = getAllDevices();
					callback.onDevicesLoaded(deviceList);
					
				}

				@Override
				public void onFailure() {
					callback.onListComplete();
					
				}
				
			});
	   }catch(Exception e){
		 e.printStackTrace();  
	   }
  }
    
    
    public void saveAllDevices(JSONArray devices, DeviceSaveCallback callback){
    	Logger.info(tag, "== saveAllDevice ==");

    	if(deviceQuery == null){
    		deviceQuery = deviceDao.queryBuilder();
    	}
    	// Snapshot taken before saving so saveDeviceData can tell which rows the new list no
    	// longer contains.
    	List<Device> deviceListMirror = this.getAllDevices();
    	
    	this.saveDeviceData(devices, deviceListMirror, callback);
    	
    }
    
    @SuppressWarnings("deprecation")
	public void saveCameraDevice(JSONObject obj){
    	Logger.info(tag, "== saveCameraDevice ==");
    	if(deviceQuery == null){
    		deviceQuery = deviceDao.queryBuilder();
    	}
    
		Device device = new Device();
		device.setDevice_name(obj.optString("P"));
		device.setMac_address(obj.optString("U"));
		device.setControl_type(1);
		device.setLink_status(2);
		device.setDevice_type("FFF");

		
		try {
			Device existing = deviceDao.queryBuilder().where().eq("mac_address", obj.optString("U")).queryForFirst();
			if(existing == null){
				int status = deviceDao.create(device);
				new Dao.CreateOrUpdateStatus(true, false, status);
			}else{
				existing.setDevice_name(device.getDevice_name());
				int status = deviceDao.update(existing);
				new Dao.CreateOrUpdateStatus(false, true, status);
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
			
    	
    }
    
    /**
     * Returns the first row flagged is_gateway, null when there is none, or an empty unsaved
     * Device if the query throws.
     */
    public Device getGatewayDevice(){
    	Device gateway = new Device();
    	
    	try {
			gateway = deviceDao.queryBuilder().where().eq("is_gateway", true).queryForFirst();
		} catch (SQLException e) {
		
			e.printStackTrace();
		}finally{
			
			return gateway;
		}
    	
    	
    }

    public synchronized void updateDeviceValue(JSONObject deviceData){
    	Device device = getDeviceByMac(deviceData.optString("M"));
    	
    	if(device != null){
    		Map<String, String> propertyList = DataFormatUtil.parseProperties(device.getDevice_value());
    		try {
				propertyList.put(deviceData.getString("I"), deviceData.optString("V", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// Unlike saveDeviceData, status H suppresses the alert, S checks the alerting
    		// profiles' sensor lists, and every other status flags the device.
    		if(propertyList.containsKey("0500")){
    			String alertStatus = settings.getString("alert_status");
    			if("3".equals(propertyList.get("0500")) && !alertStatus.equals("H")&& device.isSecurity() ){
    				if("S".equals(alertStatus)){
    					try {
    						List<Profile> profile_list = dbHelper.getDao(Profile.class).queryBuilder().where().eq("is_alert", true).query();
    						if(profile_list.size() >0 ){
    							for(Profile profile: profile_list){
    								String sensors = profile.getAlert_sensor();
    								if(!sensors.isEmpty()){
    									String[] sensor_array = sensors.split(";");
    									for(String id: sensor_array){
    										if(device.getId().toString().equals(id)){
    											device.setAlert(true);
    										}
    									}
    								}
    							}
    						}
    						
    					} catch (SQLException e) {
    						e.printStackTrace();
    					}
    				}else{
    					device.setAlert(true);
    				}
    			}
    		}
    		device.setDevice_value(propertyList.toString());
    		device.setLink_status(1);
    		updateDevice(device);
    	}
    	
    }
    
    /**
     * Counts rows with isAlert true that are online, link_status 1.
     */
    public int countAlertDevices(){
    	int count =0; 
    	if(deviceQuery == null){
    		deviceQuery = deviceDao.queryBuilder();
    	}
    	try {
    		deviceQuery.where().eq("isAlert", true).and().eq("link_status", 1);
			 count =(int) deviceQuery.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			return count;
		}
    }
    
    /**
     * Returns rows whose isSecurity column is true, or null if the query fails.
     */
    public List<Device> getSecurityDevices(){
    	List<Device> list = null;
    	
    	try {
			list = deviceDao.queryBuilder().where().eq("isSecurity", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			
			return list;
		}
    	
    }
    /**
     * Counts rows with link_status 0.
     */
    public int countOfflineDevices(){
    	int count =0; 
    	if(deviceQuery == null){
    		deviceQuery = deviceDao.queryBuilder();
    	}
    	try {
			 deviceQuery.where().eq("link_status", 0);
			 count =(int) deviceQuery.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
		return count;
		}
    	
    }

	/**
	 * Counts by loading every row through getAllDevices rather than with a count query.
	 */
	public int getDeviceCount() {
		int count = 0;
		List<Device> list = getAllDevices();
		if(list != null){
			count = list.size();
		}
		return count;
	}
}
