/*
 * Receives a broadcast with a map under "mDataMap" and copies its "key" value into every stored
 * camera accessory whose "accessory_id" equals the map's "id". It loads the whole device record
 * through DeviceStore, edits the "camera_accessory" list in place and saves the full record back,
 * so all other fields are written back unchanged.
 */
package dradazo.itaffy.me.dradazo.broadcastreceiver;

import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//更新本地数据库中对应摄像头配件的 key
public class ChangePwdBroadcastReceiver extends BroadcastReceiver{
	HashMap<String, Object> dataMap;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		dataMap=(HashMap<String,Object>)intent.getSerializableExtra("mDataMap");
		
		DatabaseHelper db = new DatabaseHelper(context);
		Map<String, Object> device = DeviceStore.loadDevice(db);
		@SuppressWarnings("unchecked")
		ArrayList<Map<String, Object>> cameras = (ArrayList<Map<String, Object>>)device.get("camera_accessory");
		
		for (int i=0; i<cameras.size(); i++) {
			Map<String, Object> camera = cameras.get(i);
			// Every matching entry is updated, not just the first. If nothing matches, the record
			// is still saved as it was loaded.
			if(dataMap.get("id").equals(camera.get("accessory_id"))){
				camera.put("accessory_key",dataMap.get("key"));		
				cameras.set(i, camera);
			}
		}
		device.put("camera_accessory", cameras);
		DeviceStore.saveDevice(db, device);
	}

}
