/*
 * Screen that shows a QR code for a camera accessory and, on confirmation, saves it and applies a
 * new password. onCreate reads the extras: the map in "mDataMap" is serialized to JSON and drawn
 * as a QR bitmap, while "pwd", "devID" and "name" fill fields and labels. The save button opens a
 * Yes/No dialog. On Yes, a layout is captured to an image and saved, the matching accessory's key
 * is updated in the stored device record, and the new password is sent through NativeCaller. A
 * final dialog then calls MainApplication.exitIPCActivitys.
 */
package zaltano.gui;

import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dinsafer.smartalarm.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hsl.p2pipcam.nativecaller.NativeCaller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import zaltano.util.LayoutBitmapUtil;
import zaltano.util.QrCodes;
import zaltano.util.QrImageSaver;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateNewPwdActivity extends BaseActivity{
	private Button backBtn;
	private Button saveBtn;
	private TextView titletvObj;
	private TextView nametvObj;
	private TextView datetvObj;
	private TextView companyNametvObj;
	private TextView cameraNametvObj;
	private TextView nameTitletvObj;
	private TextView dateTitletvObj;
	private ImageView showImgObj;
	private Bundle generateBundle;
	private HashMap<String, Object> mDataMap;
	private String newPwd;
	private String devID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generate_new_pwd);
		initView();
		generateBundle = this.getIntent().getExtras();
		try{
			mDataMap = (HashMap<String, Object>) generateBundle.getSerializable("mDataMap");
			Gson noHtmlGson = new GsonBuilder().disableHtmlEscaping().create(); 
			String newQRcodeImageStr = noHtmlGson.toJson(mDataMap);
	        Bitmap newPwdBitmap = QrCodes.generate(newQRcodeImageStr);
	        showImgObj.setImageBitmap(newPwdBitmap);
		}
		catch(Exception exception)
		{
			// Any failure in reading, serializing or encoding the map leaves mDataMap null. That
			// later makes the Yes handler show the failure toast instead of saving.
			mDataMap = null;
		}
		try{
			// newPwd is the value sent to the camera; the Yes handler checks the same "pwd" extra
			// again rather than this field.
			newPwd = generateBundle.getString("pwd");
		}
		catch(Exception exception)
		{
			newPwd = null;
		}
		try{
			devID = generateBundle.getString("devID");
		}
		catch(Exception exception)
		{
			devID = null;
		}
		companyNametvObj.setText(LanguageUtil.translate("DinSafe™"));
		cameraNametvObj.setText(LanguageUtil.translate("IP Camera"));
		nameTitletvObj.setText(LanguageUtil.translate("QR Name") + ":");
		dateTitletvObj.setText(LanguageUtil.translate("QR Update Time") + ":");
		titletvObj.setText(LanguageUtil.translate("QR Code"));
		nametvObj.setText(generateBundle.getString("name"));
		// Time at which the screen was created, on a 24-hour clock.
		datetvObj.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		backBtn.setText(LanguageUtil.translate("Back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popViewController(true);
			}
		});
		saveBtn.setText(LanguageUtil.translate("save"));
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// findViewById(android.R.id.message) works only after show() has built the
				// dialog's views, which is why it is chained after show before the message is
				// centered.
				TextView confirmText = (TextView) new AlertDialog.Builder(GenerateNewPwdActivity.this)
				.setMessage(LanguageUtil.translate("Generate new QR code now?"))
		        .setNegativeButton(LanguageUtil.translate("No"), null)
		        .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener() 
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Without a non-empty "pwd" extra or the map, nothing is captured, stored or
						// sent to the camera.
						if(generateBundle.getString("pwd") != null && !"".equals(generateBundle.getString("pwd")) && mDataMap != null)
						{
							// The layout with id linearlayout_id, rather than the QR image view
							// alone, is captured and saved.
							LinearLayout qrCardLayout = (LinearLayout)findViewById(R.id.linearlayout_id);
							Bitmap viewBitmap = LayoutBitmapUtil.captureView(qrCardLayout);
							QrImageSaver saver = new QrImageSaver(GenerateNewPwdActivity.this);
							saver.saveBitmap(viewBitmap);
						}
						else
						{
							Toast.makeText(GenerateNewPwdActivity.this, LanguageUtil.translate("无法生成新密码!"), Toast.LENGTH_SHORT).show();
							return;
						}
						DatabaseHelper db=new DatabaseHelper(GenerateNewPwdActivity.this);
				    	Map<String, Object> device = DeviceStore.loadDevice(db);
				  		// The device record holds its accessories under "camera_accessory". Each
				  		// entry whose "accessory_id" equals the map's "id" gets the map's "key" as
				  		// its new "accessory_key", and the whole record is then written back.
				  		ArrayList<Map<String,Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("camera_accessory");  
				    	for(int i=0;i<accessoryList.size();i++){  
				    		Map<String,Object> accessory = accessoryList.get(i); 
				    		if(mDataMap.get("id").equals(accessory.get("accessory_id")))
				    		{
				    			accessory.put("accessory_key", mDataMap.get("key"));
				    			accessoryList.set(i,accessory);
				    		}
				    	}  
				    	device.put("camera_accessory",accessoryList);
				    	DeviceStore.saveDevice(db, device);
				    	// Send the new password for user3 to the camera
				    	try {
							JSONObject userObj = new JSONObject();
							userObj.put("user3", "admin");
							userObj.put("pwd3", newPwd);
							// 8194 and the JSON text are passed as given. A JSONException only
							// prints a stack trace, and the done dialog is still shown afterwards.
							NativeCaller.SetParam(IPCMainActivity.userid, 8194, userObj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i("123", "yes1");
				    	// The done dialog has only a Yes button; pressing it calls
				    	// MainApplication.exitIPCActivitys.
				    	TextView doneText =  (TextView) new AlertDialog.Builder(GenerateNewPwdActivity.this)
				    	.setMessage(LanguageUtil.translate("Your MatiSight™'s QRCode has been regenerated and saved into your album. MatiSight™ will restart right now. Please visit it about 1 minute later."))
				        .setPositiveButton(LanguageUtil.translate("Yes"), new DialogInterface.OnClickListener(){
				        	@Override
							public void onClick(DialogInterface dialog, int which){
				        		((MainApplication)GenerateNewPwdActivity.this.getApplication()).exitIPCActivitys();
				        	}
						}).show().findViewById(android.R.id.message);
				        doneText.setGravity(Gravity.CENTER); 
					}
				}).show().findViewById(android.R.id.message);
		        confirmText.setGravity(Gravity.CENTER);
			}
		});
	}
	
	/**
	 * Looks up the views from activity_generate_new_pwd. It must run after setContentView, or
	 * findViewById finds none of them.
	 */
	private void initView()
	{
		backBtn = (Button)this.findViewById(R.id.nav_bar_left_btn);
		saveBtn = (Button)this.findViewById(R.id.nav_bar_right_btn);
		titletvObj = (TextView)this.findViewById(R.id.nav_bar_name_text);
		companyNametvObj = (TextView)this.findViewById(R.id.company_name_id);
		cameraNametvObj= (TextView)this.findViewById(R.id.camera_Name_id);
		nameTitletvObj = (TextView)this.findViewById(R.id.name_id);
		dateTitletvObj = (TextView)this.findViewById(R.id.date_id);
		nametvObj= (TextView)this.findViewById(R.id.show_name_id);
		datetvObj = (TextView)this.findViewById(R.id.show_date_id);
		showImgObj = (ImageView)this.findViewById(R.id.show_pwdQRcode_img);
	}
}
