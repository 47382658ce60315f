/*
 * Builds security commands as JSON and hands them to the app's data store: sendCommand publishes
 * without waiting for a reply, while sendRequest passes a StatusCallback for the gateway's answer.
 * getInstance keeps one shared instance.
 */
package com.callavo.smartlife.model;

import android.content.Context;

import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.mqtt.MqttCallbacks.StatusCallback;
import com.callavo.smartlife.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityModel {

	static SecurityModel instance;
	public static synchronized SecurityModel getInstance(Context context) {
        if (null == instance) {
        	instance = new SecurityModel(context);
        }
        return instance;
    }
	Context context;
	public SecurityModel(Context context){
		this.context = context;
	}
	private void sendCommand(JSONObject jsonCmd){
		
		NhrApp.getDataStore().publishToGateway(jsonCmd.toString());		
	}
	private void sendRequest(JSONObject jsonCmd, StatusCallback callback){
		NhrApp.getDataStore().requestStatus(jsonCmd.toString(), callback);		
	}
	public void sendEmergency(String user){  //=> 發送緊急訊息 C：EM 
		try{
		JSONObject jsonCmd = new JSONObject();
		jsonCmd.put("C", "EM");
		jsonCmd.put("U", user);
		sendCommand(jsonCmd);
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}
	/**
	 * The mode goes under key U and the code under key V. The reply is parsed as JSON and its M
	 * field, or an empty string if absent, is passed on; a reply that is not JSON is printed and
	 * the callback is not called.
	 */
	public void setSecurityMode(String mode, String secu_code, final SecurityCallback callback){  //=> 設定防盜保全 C：SP
		
		try {
			JSONObject jsonCmd = new JSONObject();
			jsonCmd.put("C", "SP");
			jsonCmd.put("V", secu_code);
			jsonCmd.put("U", mode);
			
			sendRequest(jsonCmd, new StatusCallback(){
				@Override
				public void onStatus(String message) {
					Logger.debug("msg", "setSecurityMode:"+message);
					try{
						JSONObject result = new JSONObject(message);
						callback.onResult(result.optString("M"));
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			});
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
	
	}
	public interface SecurityCallback{
		public void onResult(String mode);
	}
}
