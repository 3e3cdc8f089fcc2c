/*
 * Receives a broadcast whose "mDataMap" extra holds an accessory id, an image path and an update
 * time. It writes the path and time, under the keys from AppConstants, into each stored camera
 * accessory with that id. The whole device record is loaded, the "camera_accessory" list is edited
 * in place, and the record is saved back. Only after that does it build an EVENT_UPDATE_IPC_IMAGE
 * message carrying the context and post it on the EventBus.
 */
package dradazo.itaffy.me.dradazo.broadcastreceiver;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetIPCImageAndUpdateTimeBroadcastReceiver extends BroadcastReceiver{
	HashMap<String, Object> dataMap;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		dataMap=(HashMap<String,Object>)intent.getSerializableExtra("mDataMap");
		
		DatabaseHelper db = new DatabaseHelper(context);
		Map<String, Object> device = DeviceStore.loadDevice(db);
		@SuppressWarnings("unchecked")
		ArrayList<Map<String, Object>> cameras = (ArrayList<Map<String, Object>>)device.get("camera_accessory");//获取数组
		
		for (int i=0; i<cameras.size(); i++) {
			Map<String, Object> camera = cameras.get(i);
			if(dataMap.get("id").equals(camera.get("accessory_id"))){
				camera.put(AppConstants.IPC_IMAGE_PATH_KEY,dataMap.get("ipcImagePath"));		
				camera.put(AppConstants.UPDATE_TIME_KEY,dataMap.get("upDateTime"));		
				cameras.set(i, camera);
			}
		}
		device.put("camera_accessory", cameras);
		DeviceStore.saveDevice(db, device);
		// The event is built only after saveDevice has returned, so the stored record already
		// holds the new path and time.
		EventMessage event = new EventMessage(AppConstants.EVENT_UPDATE_IPC_IMAGE, context);
		de.greenrobot.event.EventBus.getDefault().post(event);
	}

}
