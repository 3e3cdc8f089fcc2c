/*
 * Shows live video from a peer-to-peer IP camera and lets the user pan or tilt it, listen, talk,
 * save snapshots and change camera settings through dialogs. onCreate reads the intent extras,
 * builds the views and a settings dialog, and then connectIPC opens a device handle on a worker
 * thread and stores it in the static userid. Device status comes back through receiveDeviceStatus
 * into statusHandler, which starts the stream when the status is 100 and requests parameters. Parameter
 * replies fill JSON fields that the settings dialog reads later, and set-parameter replies close
 * the shared progressDialog and report results. Most actions are gated on isConnect, and the first
 * rendered frame is saved as the device thumbnail.
 */
package zaltano.gui;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;
import dradazo.itaffy.me.dradazo.util.AppConstants;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import constants.IpcConstants;

import com.dinsafer.smartalarm.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hsl.p2pipcam.activity.BridgeService;
import hsl.p2pipcam.activity.DeviceStatusListener;
import hsl.p2pipcam.activity.MyRender;
import hsl.p2pipcam.activity.PlayListener;
import hsl.p2pipcam.activity.SettingsListener;
import hsl.p2pipcam.nativecaller.NativeCaller;
import hsl.p2pipcam.util.AudioPlayer;
import hsl.p2pipcam.util.CustomAudioRecorder;
import hsl.p2pipcam.util.CustomBuffer;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import zaltano.util.PasswordGenerator;
import zaltano.util.QrCodes;
import zaltano.util.Translator;

import com.crypto.AccessoryKeyCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements every listener that BridgeService, MyRender and CustomAudioRecorder call
 * back into. Callbacks that touch views are routed through runOnUiThread or one of the two
 * Handlers rather than changing views directly.
 */
public class IPCMainActivity extends BaseActivity implements DeviceStatusListener, MyRender.RenderListener, PlayListener, SettingsListener, CustomAudioRecorder.AudioRecordResult 
{
	/**
	 * Feature flags read from the intent. In applyFeatureFlags a value of 0 hides a control:
	 * ipc_move hides the move views, ipc_monitor hides talkLayout and ipc_talk hides soundLayout.
	 * An ipc_wave of 1 only changes the connect message. Bundle.getInt returns 0 for a missing
	 * key, so the catch defaults (1, 1, 1, 0) apply only when the intent has no extras at all.
	 */
	private int ipc_move, ipc_talk, ipc_wave, ipc_monitor;
	RelativeLayout navBar;
	FrameLayout controlView;
	LinearLayout featureView;
	RelativeLayout moveView;
	ImageButton settingBtn;
	Button moveBtn, talkBtn;
	ToggleButton soundBtn;
	LinearLayout talkLayout, moveLayout, soundLayout;
	GLSurfaceView glView;
	MyRender myRender;
	/**
	 * Created in connectIPC and shared by two sides: callBackAudioData adds PCM records to it and
	 * audioPlayer plays from it. It is cleared whenever playback starts or stops, so no stale
	 * audio is played.
	 */
	CustomBuffer audioBuffer;
	AudioPlayer audioPlayer;
	CustomAudioRecorder customAudioRecorder;
	
	/**
	 * Finger spacing for pinch zoom. lastDistance is the reference value and moves forward only
	 * after a resize step.
	 */
	private float lastDistance, currentDistance;
	private boolean isZoom = false;
	/**
	 * Touch-down position and the latest move position. ACTION_UP compares the two to choose a
	 * camera pan or a view shift.
	 */
	float mPosX, mPosY, mCurPosX, mCurPosY;
	/**
	 * A single timer is shared by the four direction buttons. Each ACTION_DOWN cancels and
	 * replaces it, and each ACTION_UP or ACTION_CANCEL cancels it and sets it to null.
	 */
	Timer timer;

	/**
	 * isInit is true while the camera is being reinitialized after a password failure. During that
	 * time callBack_setParam waits for type 8194 and ignores every other reply.
	 */
	boolean isInit = false;
	/**
	 * errorPwd is set on the first authentication failure, so that a second failure shows the
	 * error dialog instead of trying again.
	 */
	boolean errorPwd = false;

	final private int ERRORPWD_HANDLER_CODE = 1;
	final private int GET_PARAM_STATUS_CODE = 2;
	/**
	 * The handler is built while the activity is constructed, so its messages run on the thread
	 * that created the activity. Worker-thread callbacks use it to show dialogs.
	 */
	private Handler alertHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{

				case ERRORPWD_HANDLER_CODE:
				{
					// The connection progress dialog is closed first, so the error alert is not
					// shown underneath a spinner that never ends.
					if (progressDialog != null) 
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
					builder.setMessage(Translator.translate("IPC ID or Password Error"));
					builder.setNegativeButton(Translator.translate("OK"), null);

					AlertDialog alertDialog = builder.show();
				    // The message view exists only after show(), so it is looked up afterwards to
				    // center its text.
				    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
				    messageText.setGravity(Gravity.CENTER);
					break;
				}
				case GET_PARAM_STATUS_CODE:
				{
					// The prompt is on by default and is turned off only by a stored false under
					// KEY_ISNEEDPROMPTIPC. The "Never remind" button writes that value.
					DatabaseHelper db = new DatabaseHelper(IPCMainActivity.this);
					boolean isNeedPrompt = true;
					if(DatabaseHelper.hasKey("KEY_ISNEEDPROMPTIPC"))
					{
						isNeedPrompt = db.getBoolean("KEY_ISNEEDPROMPTIPC");
					}
					if(isNeedPrompt)
					{
						// sys_ver must equal one entry of promptArray exactly. Any other version,
						// or a reply without sys_ver, shows no dialog.
						if(statusParamJSONObject.has("sys_ver"))
						{
							
							try
							{
								String sys_ver = statusParamJSONObject.getString("sys_ver");
								for(String value: promptArray)
								{
									if(sys_ver.equals(value))
									{
										
										new AlertDialog.Builder(IPCMainActivity.this)
								        .setMessage(Translator.translate("For security reason, we strongly suggest you upgrade your IPC firmware, or turn on your firewall to protect your camera when using it."))
								        .setNegativeButton(Translator.translate("Check solution"), new DialogInterface.OnClickListener() 
								        {
								        	public void onClick(DialogInterface dialogInterface, int i) 
								        	{
								        		Log.i("123", "Check solution");
								        		Intent intent = new Intent();
								        		intent.setAction("android.intent.action.VIEW");
								        		Uri upgradeUrl = Uri.parse("https://www.vendor.example/hslipc/upgradebyself.html");
								        		intent.setData(upgradeUrl);
								        		startActivity(intent);
											}
								        })
								        .setNeutralButton(Translator.translate("Remind me later"), new DialogInterface.OnClickListener() 
								        {
								        	public void onClick(DialogInterface dialogInterface, int i) 
								        	{
								        		Log.i("123", "Remind me later");
											}
								        })
								        .setPositiveButton(Translator.translate("Never remind"), new DialogInterface.OnClickListener() 
								        {
								        	public void onClick(DialogInterface dialogInterface, int i) 
								        	{
								        		Log.i("123", "Never remind");
								        		// Persisting false makes every later
								        		// GET_PARAM_STATUS message skip the prompt,
								        		// including those in future sessions.
								        		db.putBoolean("KEY_ISNEEDPROMPTIPC", false);
								        	}
								        })
								        .show();

										// Leaves the loop after the first match, so at most one
										// dialog is shown for each status reply.
										break;
									}
								}
								
								
							}
							catch(JSONException e)
							{
								Log.e("123", e.toString());
							}
							
						}
					}
					

					break;
				}

			}
		}
	};

	/**
	 * These fields are filled from the intent extras in initIPCInfo. pwd is the password
	 * connectIPC uses, and userPwd only decides which settings dialog is built.
	 */
	String devID = null;
	String pwd = null;
	String userPwd = null;
	String name = null;
	String userPhone = null;

	EditText ssidTextView;
	EditText pwdTextView;
	EditText pwdAgainTextView;
	
	/**
	 * Set in callBack_getParam for type 9985 just before GET_PARAM_STATUS_CODE is posted. alertHandler
	 * reads it when that message arrives.
	 */
	JSONObject statusParamJSONObject ;
	
	/**
	 * Firmware versions that trigger the upgrade prompt. Matching is exact string equality, which
	 * is why each suffixed variant, such as ...37 and ...37E, has its own entry.
	 */
	private String[] promptArray = 
	{
		"T50.9.1.16.37",
		"T50.9.1.16.45",
		"T50.9.1.16.37E",
		"T50.9.1.16.45E",
		"E10.7.9.16.3",	
	};

	
	/**
	 * isWifi decides whether the Wi-Fi cell appears and which connect message is shown. isConnect
	 * gates settings, sync, format and the gesture actions. isPlaySound records whether listening
	 * was on, so talking can restore it.
	 */
	boolean isWifi = false;
	boolean isConnect = false;
	boolean isPlaySound = false;
	/**
	 * isInitTakePicture is true until the first frame has been saved as the device thumbnail.
	 * After that, every snapshot goes to a timestamped file.
	 */
	boolean isInitTakePicture = true;

	/**
	 * userid is the native device handle. It is 0 when there is none, and -1 after teardown on an
	 * authentication failure. Every callback compares its own id against this value to ignore
	 * other devices. The field is static, so all instances share it.
	 */
	public static long userid;

	/**
	 * mDataMap comes from the intent. It is serialized into the QR code string, its "id" is
	 * matched in takePicture, and its "key" is replaced in the new-QR-code flow.
	 */
	public HashMap<String, Object> mDataMap;
	
	Bitmap QRcodeBitmap;
	Bitmap newQRcodeBitmap;
	String readQRcodeImageStr;
	
	/**
	 * settingView is inflated once and reused by every settings dialog. settingDialog holds the
	 * dialog currently open, and each cell's click handler dismisses it and sets it to null.
	 */
	View settingView;
	AlertDialog settingDialog;
	/**
	 * These flags mirror the camera's flip state. callBack_getParam type 8229 fills them and the
	 * toggle listeners change them. setFlip packs the two into one value.
	 */
	private boolean horizontalFlip;
	private boolean verticalFlip;
	/**
	 * Cached replies from callBack_getParam: the Wi-Fi scan (8212), the camera parameters (8229)
	 * and the alarm parameters (8216). Each is set to null when its reply fails to parse.
	 */
	JSONArray wifiArray;
	JSONObject alarmParamJSONObject;
	JSONObject camParamJSONObject;

	/**
	 * wifiDialog holds the Wi-Fi dialog captured on Confirm, so it can be made closable again
	 * and dismissed after validation passes.
	 */
	DialogInterface wifiDialog;

	/**
	 * A single progress dialog is shared by every flow. Whichever callback finishes the operation
	 * dismisses it and sets it to null, and the null checks keep a second dismissal from doing
	 * anything.
	 */
	ProgressDialog progressDialog;

	/**
	 * destroy runs before the fields are cleared because it still uses audioPlayer and
	 * audioBuffer.
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (timer != null) 
		{
			timer.cancel();
		}
		destroyCamera();
		glView = null;
		myRender = null;
		audioPlayer = null;
	}

	/**
	 * Tears the device down whenever one is open, whether or not its video has started. The order
	 * is: stop the stream, stop the audio, stop the device, and then destroy the instance.
	 * Resetting userid to 0 afterwards makes ipcMove and the other guards stop sending commands.
	 */
	private void destroyCamera() 
	{
		if (userid > 0) 
		{
			NativeCaller.StopStream(userid);
			
			NativeCaller.StopAudio(userid);
			
			NativeCaller.Stop(userid);
			NativeCaller.DestroyInstance(userid);
			
			audioBuffer.ClearAll();
			audioPlayer.AudioPlayStop();
			userid = 0;
		}
	}

	/**
	 * The order of steps matters. Views must exist before applyFeatureFlags hides them, and the
	 * extras must be read before choosing the settings dialog. The GL renderer must exist before
	 * connectIPC, because the online handler passes myRender to the SDK.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ipcactivity_main);
		
		Intent intent = new Intent(IPCMainActivity.this, BridgeService.class);
		// The bridge service and its listeners are set up before connecting, so status and
		// parameter callbacks can reach this activity.
		startService(intent);
		BridgeService.setDeviceStatusListener(this);
		BridgeService.setSettingsListener(this);
		
		initView();
		initLanguage();
		initIPCInfo();
		applyFeatureFlags();
		
		// A userPwd of exactly four characters builds the reduced user-mode dialog, which offers
		// only record playback. Any other length builds the full dialog.
		if (userPwd.length() != 4) 
		{
			initSettingView();
		} 
		else 
		{
			// 用户
			initUserModeSettingView();
		}

		initWifiView();

		setButtonOnClick();
		initGLView();
		
		connectIPC();
		
	}

	/**
	 * 接收语言
	 */
	private void initLanguage() {
		// Parses two JSON strings from the extras into string maps and installs them as
		// Translator's current and default tables. A missing extra leaves that table as it was,
		// and any exception is swallowed, so translations keep their earlier values.
		Bundle bundle = getIntent().getExtras();
		
		Gson gson = new Gson();
		
		try
		{
			String langStr = bundle.getString("langStr");
			if(langStr != null)
			{
				
				@SuppressWarnings("unchecked")
				Map<String, String> langMap = gson.fromJson(langStr, Map.class);
				Translator.translations =langMap;

			}

			String defaultLangStr = bundle.getString("defaultLangStr");

			if(defaultLangStr != null)
			{
				@SuppressWarnings("unchecked")
				Map<String, String> defaultLangMap = gson.fromJson(defaultLangStr, Map.class);
				Translator.defaultTranslations =defaultLangMap;
			}
		}
		catch(Exception e)
		{

		}

	}

	/**
	 * Each extra is read in its own try block, so when there are no extras every field falls back
	 * to its catch value and not only the first one.
	 */
	private void initIPCInfo() 
	{
		Bundle bundle = getIntent().getExtras();
		try 
		{
			devID = bundle.getString("devID");
		} 
		catch (Exception e) 
		{
			devID = null;
		}
		try 
		{
			pwd = bundle.getString("pwd");
		} 
		catch (Exception e) 
		{
			pwd = null;
		}
		try 
		{
			name = bundle.getString("name");
		} 
		catch (Exception e) 
		{
			name = null;
		}

		// The device name replaces the navigation-bar title only when it was supplied.
		if (name != null) 
		{
			TextView nameTextView = (TextView) findViewById(R.id.nav_bar_name_text);
			nameTextView.setText(name);
		}

		try 
		{
			isWifi = bundle.getBoolean("wifi");
		} 
		catch (Exception e) 
		{
			isWifi = false;
		}
		
		try
		{
			// readQRcodeImageStr is computed once here from mDataMap, using the Gson instance built
			// by GsonBuilder().disableHtmlEscaping().create(). It becomes the content of the "Show QR Code" image. If this step
			// fails, the string stays null.
			mDataMap = (HashMap<String, Object>) bundle.getSerializable("mDataMap");
			Gson noHtmlGson = new GsonBuilder().disableHtmlEscaping().create();
			readQRcodeImageStr = noHtmlGson.toJson(mDataMap);
		}
		catch (Exception e) 
		{
			readQRcodeImageStr = null;
		}

		try 
		{
			userPwd = bundle.getString("userPwd");
		} 
		catch (Exception e) 
		{
			userPwd = null;
		}

		try 
		{
			userPhone = bundle.getString("userPhone");
		} 
		catch (Exception e) 
		{
			userPhone = null;
		}
		
		try
		{
			ipc_move = bundle.getInt("accessory_ipc_move");
		}
		catch (Exception e) 
		{
			ipc_move = 1;
		}	
		try
		{
			ipc_monitor = bundle.getInt("accessory_ipc_monitor");
		}
		catch(Exception e)
		{
			ipc_monitor = 1;
		}
		try
		{
			ipc_talk = bundle.getInt("accessory_ipc_talk");
		}
		catch (Exception e)
		{
			ipc_talk = 1;
		}
		try
		{
			ipc_wave = bundle.getInt("accessory_ipc_wave");
		}
		catch (Exception e) 
		{
			ipc_wave = 0;
		}
	}

	/**
	 * The admin dialog's toggles are kept as fields so the settings button can set them from the
	 * cached camera state before each show.
	 */
	ToggleButton horizontalFlipBtn, verticalFlipBtn, motionDetectBtn;
	
	/**
	 * Builds the full settings dialog content. Each action cell first dismisses the open dialog
	 * and sets settingDialog to null, then starts its own flow or dialog.
	 */
	private void initSettingView() 
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		settingView = inflater.inflate(R.layout.setting, null);
		
		//同步手机时区
		TextView syncText = (TextView) settingView.findViewById(R.id.sync_timezone_text);
		syncText.setText(Translator.translate("SYNC with phone's timezone"));
		LinearLayout syncCell = (LinearLayout) settingView.findViewById(R.id.sync_timezone_cell);
		syncCell.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				settingDialog.dismiss();
				settingDialog = null;
				syncTimezone();
			}
		});

		//WIFI功能
		LinearLayout wifiCell = (LinearLayout) settingView.findViewById(R.id.set_wifi_cell);
		// The Wi-Fi cell and its divider appear only for Wi-Fi-capable devices. Otherwise both are
		// removed from the layout.
		if (isWifi) 
		{
			wifiCell.setOnClickListener(new View.OnClickListener() 
			{

				@Override
				public void onClick(View v) 
				{
					settingDialog.dismiss();
					settingDialog = null;
					setWifi();
				}
			});

			TextView wifiText = (TextView) settingView.findViewById(R.id.set_wifi_text);
			wifiText.setText(Translator.translate("Wifi Setting"));

		} 
		else 
		{
			wifiCell.setVisibility(View.GONE);
			LinearLayout wifiLine = (LinearLayout) settingView.findViewById(R.id.set_wifi_line);
			wifiLine.setVisibility(View.GONE);

		}

		TextView horizontalFlipText = (TextView) settingView.findViewById(R.id.horizontal_flip_text);
		horizontalFlipText.setText(Translator.translate("Horizontal Flip"));
		horizontalFlipBtn = (ToggleButton) settingView.findViewById(R.id.horizontal_flip_btn);
		// OnCheckedChangeListener also runs when the settings button calls setChecked with a
		// different state, so syncing the toggles can send a flip command too. Each change sends
		// the combined state through setFlip.
		horizontalFlipBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked) 
				{
					horizontalFlip = true;
					setFlip();
				} 
				else 
				{
					horizontalFlip = false;
					setFlip();
				}
			}
		});

		TextView verticalFlipText = (TextView) settingView.findViewById(R.id.vertical_flipt_text);
		verticalFlipText.setText(Translator.translate("Vertical Flip"));
		verticalFlipBtn = (ToggleButton) settingView.findViewById(R.id.vertical_flipt_btn);
		verticalFlipBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (isChecked) 
				{
					verticalFlip = true;
					setFlip();
				} 
				else 
				{
					verticalFlip = false;
					setFlip();

				}
			}
		});

		// 格式化SD Card
		TextView formatText = (TextView) settingView.findViewById(R.id.format_text);
		formatText.setText(Translator.translate("Format SD Card"));
		LinearLayout formatCell = (LinearLayout) settingView.findViewById(R.id.format_cell);
		formatCell.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				settingDialog.dismiss();
				settingDialog = null;

				// Formatting asks for confirmation twice. Only the second "Yes" calls
				// formatSDCard.
				new AlertDialog.Builder(IPCMainActivity.this)
						.setTitle(Translator.translate("Warning"))
						.setMessage(Translator.translate("Format SD Card?"))
						.setPositiveButton(Translator.translate("Yes"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,int which) 
							{
								new AlertDialog.Builder(IPCMainActivity.this)
										.setTitle(Translator.translate("Warning"))
										.setMessage(Translator.translate("Are you sure format SD Card?"))
										.setPositiveButton(Translator.translate("Yes"),new DialogInterface.OnClickListener() 
										{
											public void onClick(DialogInterface dialog,int which) 
											{
												formatSDCard();
											}
										}).setNegativeButton(Translator.translate("No"), null)
										.show();
							}
						})
							
						.setNegativeButton(Translator.translate("No"), null)
						.show();
					
			}
		});
		
		// Detect Motion
		TextView motionDetectText = (TextView) settingView.findViewById(R.id.motion_detect_text);
		motionDetectText.setText(Translator.translate("Motion Detect"));
		motionDetectBtn = (ToggleButton) settingView.findViewById(R.id.motion_detect_btn);
	
		// An OnClickListener is used here instead of a checked-change listener, so only a user tap
		// sends the alarm parameters. The programmatic setChecked in the settings button does not.
		motionDetectBtn.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				if (isConnect) 
				{
					// The spinner stays up until callBack_setParam receives type 8215 and
					// dismisses it, or until the send below fails.
					progressDialog = ProgressDialog.show(IPCMainActivity.this, "", Translator.translate("Please wait"), true, false);
					
					new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								// The change is made on the cached alarm parameters from type
								// 8216, so every other field the camera reported is sent back
								// unchanged.
								if(motionDetectBtn.isChecked())
								{
									alarmParamJSONObject.put("motion_armed", 1);
								}
								else
								{
									alarmParamJSONObject.put("motion_armed", 0);
								}
								
								// Every day's three schedule slots are set to -1 before sending,
								// the same values the first-time initialization writes.
								alarmParamJSONObject.put("schedule_fri_0", -1);
								alarmParamJSONObject.put("schedule_fri_1", -1);
								alarmParamJSONObject.put("schedule_fri_2", -1);
									
								alarmParamJSONObject.put("schedule_mon_0", -1);
								alarmParamJSONObject.put("schedule_mon_1", -1);
								alarmParamJSONObject.put("schedule_mon_2", -1);
									
								alarmParamJSONObject.put("schedule_sat_0", -1);
								alarmParamJSONObject.put("schedule_sat_1", -1);
								alarmParamJSONObject.put("schedule_sat_2", -1);
								
								alarmParamJSONObject.put("schedule_sun_0", -1);
								alarmParamJSONObject.put("schedule_sun_1", -1);
								alarmParamJSONObject.put("schedule_sun_2", -1);
								
								alarmParamJSONObject.put("schedule_thu_0", -1);
								alarmParamJSONObject.put("schedule_thu_1", -1);
								alarmParamJSONObject.put("schedule_thu_2", -1);
								
								alarmParamJSONObject.put("schedule_tue_0", -1);
								alarmParamJSONObject.put("schedule_tue_1", -1);
								alarmParamJSONObject.put("schedule_tue_2", -1);
								
								alarmParamJSONObject.put("schedule_wed_0", -1);
								alarmParamJSONObject.put("schedule_wed_1", -1);
								alarmParamJSONObject.put("schedule_wed_2", -1);
								
								NativeCaller.SetParam(userid, 8215,alarmParamJSONObject.toString());
								
							}
							catch (Exception e) 
							{
								e.printStackTrace();
								// Nothing was sent (no alarm parameters cached), so no reply will
								// close the spinner.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (progressDialog != null)
										{
											progressDialog.dismiss();
											progressDialog = null;
										}
									}
								});
							}
						}
					}).start();
	
				}
			}
		});

		// 回放
		TextView playRecordText = (TextView) settingView.findViewById(R.id.play_record_text);
		playRecordText.setText(Translator.translate("Play Record"));
		LinearLayout playRecordCell = (LinearLayout) settingView.findViewById(R.id.play_record_cell);
		playRecordCell.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v)
			{
				settingDialog.dismiss();
				settingDialog = null;
				
				// Switches back to the feature panel so the controls are in their default state
				// when the user returns from playback.
				moveView.setVisibility(View.INVISIBLE);
				featureView.setVisibility(View.VISIBLE);
				// Taken together, these two blocks always leave listening stopped and soundBtn
				// unchecked. If the button was checked, audio is started and then stopped at once.
				// If it was not, audio is simply stopped.
				if (soundBtn.isChecked()) 
				{
					isPlaySound = true;
					audioBuffer.ClearAll();
					audioPlayer.AudioPlayStart();

					NativeCaller.StartAudio(userid, 1);
				} 
				else 
				{
					isPlaySound = false;
					NativeCaller.StopAudio(userid);
					audioBuffer.ClearAll();
					audioPlayer.AudioPlayStop();
				}
				
				if(isPlaySound)
				{
					isPlaySound = false;
					NativeCaller.StopAudio(userid);
					audioBuffer.ClearAll();
					audioPlayer.AudioPlayStop();

					soundBtn.setChecked(false);
				}
				
				// The live stream is stopped before playback opens. onActivityResult restarts it
				// when the pushed activity returns.
				NativeCaller.StopStream(userid);
				
				pushViewControllerForResult(RecordSearchActivity.class,null, true, 1);
			}
		});


		TextView readCurrentText = (TextView)settingView.findViewById(R.id.read_current_text);
		readCurrentText.setText(Translator.translate("Show QR Code"));
		LinearLayout readCurrentPasswordCell = (LinearLayout)settingView.findViewById(R.id.read_current_pwd);
		readCurrentPasswordCell.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				settingDialog.dismiss();
				settingDialog = null;
				
				// The QR bitmap is generated from the string built at startup and passed to the
				// next screen, together with the current ID and password.
				QRcodeBitmap = QrCodes.generate(readQRcodeImageStr);
				
				Bundle readBundle = new Bundle();
				readBundle.putString("devID", devID);
				readBundle.putString("pwd", pwd);
				readBundle.putString("name", name);
				readBundle.putParcelable("bitmap",QRcodeBitmap);
				pushViewControllerForResult(ReadCurrentPwdActivity.class, readBundle,true, 1); 
				

			}
			
		});
		
		
		
		TextView generateNewText = (TextView)settingView.findViewById(R.id.generate_new_text);
		generateNewText.setText(Translator.translate("New QR Code"));
		LinearLayout generateNewPasswordCell = (LinearLayout)settingView.findViewById(R.id.generate_new_pwd);
		generateNewPasswordCell.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				settingDialog.dismiss();
				settingDialog=null;
				
				Bundle generateBundle = new Bundle();
				generateBundle.putString("name", name);
				generateBundle.putString("devID", devID);
				
				
				// Generates a new six-character password and stores AccessoryKeyCrypto.encrypt of
				// "devID:newPwd" as mDataMap's "key", changing the shared map in place. The new
				// screen receives the new password and the updated map.
				String newPwd = PasswordGenerator.generate(6);
				generateBundle.putString("pwd", newPwd);

				String keyStr = devID + ":" + newPwd;
				String key = AccessoryKeyCrypto.encrypt(keyStr);
				mDataMap.put("key", key);
				generateBundle.putSerializable("mDataMap", mDataMap);
				pushViewControllerForResult(GenerateNewPwdActivity.class, generateBundle,true, 1); 
				
			}});
	}

	/**
	 * Every request code and result restarts the live stream at the same arguments LoadTask uses.
	 * This covers the record and QR screens, where the stream was stopped or left running. The
	 * settings slot that RecordSearchActivity took comes back here too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		BridgeService.setSettingsListener(this);
		NativeCaller.StartStream(userid, 10, 1);
	}

	/**
	 * Builds the Wi-Fi dialog content once. The SSID field is pre-filled with the phone's current
	 * network, with Android's surrounding quotes removed, and stays empty if that lookup throws.
	 */
	private void initWifiView() 
	{
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		try 
		{
			ssid = wifiInfo.getSSID();
			ssid = ssid.replaceAll("\"", "");
		} 
		catch (Exception e) 
		{
			ssid = null;
		}
		wifiView = LayoutInflater.from(IPCMainActivity.this).inflate(R.layout.set_wifi, null);

		TextView ssidLabel = (TextView) wifiView.findViewById(R.id.ssid_label);
		ssidLabel.setText(Translator.translate("SSID"));
		TextView pwdLabel = (TextView) wifiView.findViewById(R.id.pwd_label);
		pwdLabel.setText(Translator.translate("Password"));
		TextView pwdAgainLabel = (TextView) wifiView.findViewById(R.id.pwd_again_label);
		pwdAgainLabel.setText(Translator.translate("Password Again"));

		ssidTextView = (EditText) wifiView.findViewById(R.id.ssid_value);
		if (ssid != null) 
		{
			ssidTextView.setText(ssid);
		}
		pwdTextView = (EditText) wifiView.findViewById(R.id.pwd_value);
		pwdTextView.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);// 设置输入时不显示密码
		pwdTextView.requestFocus();
		pwdAgainTextView = (EditText) wifiView.findViewById(R.id.pwd_again_value);
		pwdAgainTextView.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);// 设置输入时不显示密码
	}

	String ssid;

	/**
	 * The move and feature panels start invisible. initComplete reveals the feature panel once
	 * video arrives.
	 */
	private void initView() 
	{
		navBar = (RelativeLayout) findViewById(R.id.nav_bar);
		controlView = (FrameLayout) findViewById(R.id.control_view);
		featureView = (LinearLayout) findViewById(R.id.feature_view);

		moveView = (RelativeLayout) findViewById(R.id.move_view);
		moveBtn = (Button) findViewById(R.id.move_btn);
		talkBtn = (Button) findViewById(R.id.talk_btn);
		soundBtn = (ToggleButton) findViewById(R.id.sound_btn);

		settingBtn = (ImageButton) findViewById(R.id.nav_bar_right_btn);

		moveLayout = (LinearLayout) findViewById(R.id.move_btn_layout);
		talkLayout = (LinearLayout) findViewById(R.id.talk_btn_layout);
		soundLayout = (LinearLayout) findViewById(R.id.sound_btn_layout);

		moveView.setVisibility(View.INVISIBLE);
		featureView.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Applies the feature flags after initView has found the views. Hidden layouts use GONE, so
	 * they take no space.
	 */
	private void applyFeatureFlags()
	{
		Log.i("123", "hsl : 2.move = " + ipc_move + " | monitor = " + ipc_monitor + " | talk = " + ipc_talk);
		if(ipc_move == 0)
		{
			moveView.setVisibility(View.GONE);
			moveLayout.setVisibility(View.GONE);
		}
		if(ipc_monitor == 0)
		{
			talkLayout.setVisibility(View.GONE);
		}
		if(ipc_talk == 0)
		{
			soundLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 *  按钮触发函数
	 */
	private void setButtonOnClick() {
		settingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Settings open only after the connection has completed. In user mode the admin
				// toggles do not exist, so their sync is skipped.
				if (isConnect) {

					if (userPwd.length() != 4) {
						
						// 根据实用值初始化开关状态
						try
						{
							
							// The motion toggle follows the cached "motion_armed" value. It is on
							// only when that value reads "1", and a missing object or key leaves
							// it off.
							if(alarmParamJSONObject.get("motion_armed").toString().equals("1"))
							{
								motionDetectBtn.setChecked(true);
							}
							else
							{
								motionDetectBtn.setChecked(false);
							}
						}
						catch(Exception e)
						{
							motionDetectBtn.setChecked(false);
							
						}
						Log.i("123", "settingBtn.horizontalFlip = " + horizontalFlip + " | verticalFlip = " + verticalFlip);
						// 根据实用值初始化开关状态
						horizontalFlipBtn.setChecked(horizontalFlip);
						verticalFlipBtn.setChecked(verticalFlip);

					}

					// A view can have only one parent, so settingView is detached from the
					// previous dialog before it is given to a new one.
					ViewGroup vg = (ViewGroup) settingView.getParent();
					if (vg != null) 
					{
						vg.removeView(settingView);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
					builder.setTitle(Translator.translate("IPC Setting"));
					builder.setView(settingView);
					builder.setNegativeButton(Translator.translate("Cancel"), null);
					settingDialog = builder.show();
					// The negative button exists only after show(), so its text size is set
					// afterwards.
					Button cancelBtn = settingDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				}
			}
		});

		// 返回按钮
		Button backBtn = (Button) findViewById(R.id.nav_bar_left_btn);
		backBtn.setText(Translator.translate("Back"));
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popViewController(true);
			}
		});

		moveBtn.setText(Translator.translate("Move"));
		moveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						featureView.setVisibility(View.INVISIBLE);
						moveView.setVisibility(View.VISIBLE);
					}
				});
			}
		});

		// 移动画面内-返回按钮
		ImageButton backToFeatureBtn = (ImageButton) findViewById(R.id.back_to_feature_btn);
		backToFeatureBtn.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run() 
					{
						moveView.setVisibility(View.INVISIBLE);
						featureView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
		backToFeatureBtn.setOnTouchListener(new View.OnTouchListener() 
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Dims the button while it is pressed. Returning false lets the click listener
				// still fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					v.setAlpha((float) 0.5);
				} 
				
				else if (event.getAction() == MotionEvent.ACTION_UP) 
				{
					v.setAlpha((float) 1);
				}
				return false;
			}
		});

		// 上
		ImageButton upBtn = (ImageButton) findViewById(R.id.up_btn);
		// Holding a direction button repeats its move code every 200 ms from the moment of touch;
		// a press on another button ends that repeat. Releasing it, or a cancelled touch, cancels
		// the timer and sends the paired code once. The pairs are 0/1 for up, 2/3 for down, 4/5
		// for left and 6/7 for right.
		upBtn.setOnTouchListener(new View.OnTouchListener() 
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha((float) 0.5);
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							ipcMove(0);
						}
					}, 0, 200);

					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setAlpha((float) 1);

					if (timer != null) {
						timer.cancel();
					}
					timer = null;
					ipcMove(1);

					break;

				default:
					break;

				}
				// Returning false leaves the event to the button's normal pressed-state handling.
				return false;
			}
		});

		// 下
		ImageButton downBtn = (ImageButton) findViewById(R.id.down_btn);
		downBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha((float) 0.5);
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							ipcMove(2);
						}
					}, 0, 200);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setAlpha((float) 1);

					if (timer != null) {
						timer.cancel();
					}
					timer = null;
					ipcMove(3);
					break;
				}
				return false;
			}
		});

		// 左
		ImageButton leftBtn = (ImageButton) findViewById(R.id.left_btn);
		leftBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha((float) 0.5);
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							ipcMove(4);
						}
					}, 0, 200);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setAlpha((float) 1);

					if (timer != null) {
						timer.cancel();
					}
					timer = null;
					ipcMove(5);
					break;
				}
				return false;
			}
		});

		// 右
		ImageButton rightBtn = (ImageButton) findViewById(R.id.right_btn);
		rightBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha((float) 0.5);
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							ipcMove(6);
						}
					}, 0, 200);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setAlpha((float) 1);

					if (timer != null) {
						timer.cancel();
					}
					timer = null;
					ipcMove(7);
					break;
				}
				return false;
			}
		});

		Button snapshotBtn = (Button) findViewById(R.id.snapshot_btn);
		snapshotBtn.setText(Translator.translate("Snapshot"));
		snapshotBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This only raises a flag in the renderer, which later calls takePicture with the
				// frame. Because isInitTakePicture is false by then, the picture is saved as a
				// full-size timestamped file.
				myRender.setTakePicture(true);
			}
		});

		soundBtn.setText(Translator.translate("Sound Off"));
		soundBtn.setTextOn(Translator.translate("Sound On"));
		soundBtn.setTextOff(Translator.translate("Sound Off"));
		soundBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// audioPlayer exists only once connectIPC has run. Without it, the tap's toggle is
				// undone, so the button never shows a state it cannot deliver.
				if (audioPlayer != null) {
					if (soundBtn.isChecked()) {
						isPlaySound = true;
						audioBuffer.ClearAll();
						audioPlayer.AudioPlayStart();

						NativeCaller.StartAudio(userid, 1);
					} else {
						isPlaySound = false;
						NativeCaller.StopAudio(userid);
						audioBuffer.ClearAll();
						audioPlayer.AudioPlayStop();
					}
				} else {
					soundBtn.setChecked(soundBtn.isChecked() ? false : true);
				}
			}
		});

		talkBtn.setText(Translator.translate("Talk"));
		// Push-to-talk. Pressing pauses any playback, then starts the talk channel and the
		// recorder, whose chunks reach AudioRecordData. Releasing stops both and resumes playback
		// only if listening was on before.
		talkBtn.setOnTouchListener(new View.OnTouchListener() 
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					if (isPlaySound) 
					{
						NativeCaller.StopAudio(userid);
						audioBuffer.ClearAll();
						audioPlayer.AudioPlayStop();
					}
					NativeCaller.StartTalk(userid);
					customAudioRecorder.StartRecord();

					break;

				case MotionEvent.ACTION_UP:
					NativeCaller.StopTalk(userid);
					customAudioRecorder.StopRecord();
					if (isPlaySound) 
					{
						audioBuffer.ClearAll();
						audioPlayer.AudioPlayStart();
						NativeCaller.StartAudio(userid, 1);
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * The only guard is userid 0, the value used before a handle opens and after destroy.
	 */
	private void ipcMove(int command) 
	{
		if (userid != 0) 
		{
			NativeCaller.PtzControl(userid, command);
		}
	}

	/**
	 * The video view fills the screen width at a 4:3 height. For example, a width of 1080 gives a
	 * height of 1080 * 3 / 4 = 810.
	 */
	private void initGLView() 
	{
		glView = (GLSurfaceView) findViewById(R.id.glview);
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) glView.getLayoutParams();

		lp.width = dm.widthPixels;
		lp.height = dm.widthPixels * 3 / 4;

		glView.setLayoutParams(lp);
		glView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:
					mPosX = event.getX();
					mPosY = event.getY();
					// A second finger's touch-down starts zoom mode and records the first spacing.
					if (event.getPointerCount() >= 2) {
						isZoom = true;
						lastDistance = spacing(event);

					}
					break;

				case MotionEvent.ACTION_UP: {
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int dmWidth = dm.widthPixels;
					int dmHeight = dm.heightPixels;
					// Gestures act only once connected. A one-finger drag on an unzoomed view pans
					// the camera, and anything else shifts or resets the view.
					if (isConnect) {
						if (!isZoom && glView.getWidth() <= dmWidth) {
							// A move of more than 150 px pans the camera. X is tested before Y, so
							// a diagonal swipe counts as horizontal. For example, down at x = 100
							// and the last move at x = 300 gives dx = 200, which sends code 4, the
							// same code the left button repeats.
							if (mCurPosX - mPosX > 0
									&& (Math.abs(mCurPosX - mPosX) > 150)) {
								ipcMove(4);
							} else if (mCurPosX - mPosX < 0
									&& (Math.abs(mCurPosX - mPosX) > 150)) {
								ipcMove(6);
							} else if (mCurPosY - mPosY > 0
									&& (Math.abs(mCurPosY - mPosY) > 150)) {
								ipcMove(0);
							} else if (mCurPosY - mPosY < 0
									&& (Math.abs(mCurPosY - mPosY) > 150)) {
								ipcMove(2);
							}
						} else {
							// On a zoomed view, a drag of more than 50 px shifts the view by a
							// fixed 150 px in that direction, whatever the drag length.
							if (mCurPosX - mPosX > 0
									&& (Math.abs(mCurPosX - mPosX) > 50)) {
								glView.setX(glView.getX() + 150);
							} else if (mCurPosX - mPosX < 0
									&& (Math.abs(mCurPosX - mPosX) > 50)) {
								glView.setX(glView.getX() - 150);
							} else if (mCurPosY - mPosY > 0
									&& (Math.abs(mCurPosY - mPosY) > 50)) {
								glView.setY(glView.getY() + 150);
							} else if (mCurPosY - mPosY < 0
									&& (Math.abs(mCurPosY - mPosY) > 50)) {
								glView.setY(glView.getY() - 150);
							}

							// Clamps the zoom. Narrower than the screen resets to the 4:3 portrait
							// size at the origin. Wider than four screen widths shrinks to the
							// screen height with a 4:3 width. For example, a height of 1920 gives
							// 1920 / 3 * 4 = 2560.
							if (glView.getWidth() < dmWidth) {
								FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) glView.getLayoutParams();
								lp.width = dmWidth;
								lp.height = dmWidth * 3 / 4;

								glView.setLayoutParams(lp);
								glView.setX(0);
								glView.setY(0);
							} else if (glView.getWidth() > dmWidth * 4) {
								FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) glView.getLayoutParams();
								lp.height = dmHeight;
								lp.width = dmHeight / 3 * 4;
								glView.setLayoutParams(lp);
							}

							// If the view has drifted mostly off screen, it snaps back to the
							// origin. This happens when its left edge passes 3/4 of the width, its
							// right edge falls below 1/4, its top passes 3/5 of the height, or its
							// bottom falls below 1/4.
							if ((glView.getX() > dmWidth * 3 / 4)
									|| (glView.getX() + glView.getWidth() < dmWidth
											* 1 / 4)
									|| (glView.getY() > dmHeight * 3 / 5)
									|| (glView.getY() + glView.getHeight() < dmHeight * 1 / 4)) {
								glView.setX(0);
								glView.setY(0);
							}

							isZoom = false;
							Log.i("123", "iszoom = " + isZoom);
						}
					}
				}
					break;

				case MotionEvent.ACTION_MOVE:
					mCurPosX = event.getX();
					mCurPosY = event.getY();

					// Each pinch change of more than 10 px resizes by 10% and moves the reference
					// value forward. For example, width 1000 grows to 1100 and height to (1000 * 3
					// / 4) * 1.1 = 825. Smaller changes leave the reference alone, so slow
					// movement builds up until it passes the threshold.
					if (event.getPointerCount() >= 2) {
						isZoom = true;
						currentDistance = spacing(event);
						Log.i("123", "iszoom = " + isZoom);
						if (currentDistance - lastDistance > 10) {
							Log.d("123", "放大！！！");

							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) glView.getLayoutParams();
							lp.width = (int) (glView.getWidth() * 1.1);
							lp.height = (int) (glView.getWidth() * 3 / 4 * 1.1);

							glView.setLayoutParams(lp);

							lastDistance = currentDistance;
						} else if (currentDistance - lastDistance < -10) {
							Log.d("123", "缩小！！！");

							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) glView.getLayoutParams();
							lp.width = (int) (glView.getWidth() * 0.9);
							lp.height = (int) (glView.getWidth() * 3 / 4 * 0.9);

							glView.setLayoutParams(lp);
							lastDistance = currentDistance;
						}

					}

					break;
				}
				// Every touch is consumed, so the view receives the whole gesture sequence.
				return true;
			}
		});

		// The renderer draws decoded frames. Through setListener it calls initComplete when video
		// starts and takePicture when a snapshot is requested.
		myRender = new MyRender(glView);
		myRender.setListener(this);

		glView.setRenderer(myRender);
	}

	/**
	 * Returns the distance between pointers 0 and 1, for example (0,0) and (30,40) give 50. With a
	 * single pointer, getX(1) throws, x and y stay 0 and the result is 0.
	 */
	private float spacing(MotionEvent event) 
	{
		float x = 0, y = 0;
		try 
		{
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The int cast applies to the sum before halving, so for example x values of 101.6 and 200
	 * give (int) 301.6 = 301, then 301 / 2 = 150 by integer division.
	 */
	private Point getMidPoint(MotionEvent event) 
	{
		Point mPoint = new Point();
		try 
		{
			int x = (int) (event.getX(0) + event.getX(1)) / 2;
			int y = (int) (event.getY(0) + event.getY(1)) / 2;
			mPoint.set(x, y);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return mPoint;
	}

	private void connectIPC() 
	{
		if (devID != null && pwd != null) 
		{
			String msg = null;
		
			// The connect hint depends on the device type. Wi-Fi devices with ipc_wave 1 get the
			// soundwave setup text, other Wi-Fi devices the LAN text with a later wireless option,
			// and non-Wi-Fi devices the plain LAN text.
			if (isWifi) 
			{
				if(ipc_wave == 1)
				{
					msg = Translator.translate("Please make sure your MatiSight™ is power on and has connected to WiFi router. The router should be in DHCP mode. You can setup WiFi connection for the MatiSight™ using soundwave technology in the MatiSight™ list.");
				}
				else
				{
					msg = Translator.translate("Please make sure your MatiSight™ is power on and is connected to the router by LAN. The router should be in DHCP mode. You can connect MatiSight™ wirelessly by setting in the control panel of live view screen later on.");
				}
				
			} 
			else
			{
				msg = Translator.translate("Please make sure your MatiSight™ is power on and is connected to the router by LAN. The router should be in DHCP mode.");
			}
			// The back key can cancel the spinner but touching outside it cannot.
			progressDialog = ProgressDialog.show(IPCMainActivity.this, "", msg, true, true);
			progressDialog.setCanceledOnTouchOutside(false);
			// A 60-second watchdog. If isConnect is still false when it fires, it clears the
			// spinner, calls destroy and shows the failure alert. It runs even after success or
			// after the user has left the screen, but then does nothing.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!isConnect && !isFinishing()) {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}

								destroyCamera();

								AlertDialog.Builder builder = new AlertDialog.Builder(
										IPCMainActivity.this);
								builder.setMessage(Translator
												.translate("Failed to connect to MatiSight™, please make sure the WLAN/Cellular Data is working."));
								builder.setNegativeButton(
										Translator.translate("OK"),
										null);
								AlertDialog alertDialog = builder.show();
								if (IPCMainActivity.this != null) 
								{
									TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
									messageText.setGravity(Gravity.CENTER);
								}
							}
						}
					});
				}
			}, 60000);
			
			// The audio objects are created before the device opens, so audio callbacks already
			// find a buffer and player.
			audioBuffer = new CustomBuffer();
			audioPlayer = new AudioPlayer(audioBuffer);
			customAudioRecorder = new CustomAudioRecorder(this);

			// SDK setup and device open run off the UI thread. userid is published only when both
			// CreateInstance and Start return positive values. Otherwise it stays as it was,
			// and the watchdog reports the failure.
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					NativeCaller.initialize("");
					long uid = NativeCaller.CreateInstance("admin", pwd, "", 0,devID, 1);
					Log.i("123", "uid = " + uid);
					if (uid > 0) 
					{
						int start = NativeCaller.Start(uid);
						if (start > 0) 
						{
							userid = uid;
						}
					}
				}
			}).start();
		}
		else
		{
			// Without an ID and password no connection is attempted, and the teardown path runs
			// directly.
			onDestroy();
		}
	}

	/**
	 * Sends the phone's UTC offset to the camera, in seconds with the sign reversed, using the
	 * same convention as the first-time initialization. The reply, type 8213, shows the
	 * confirmation through showAlert, which also closes the spinner.
	 */
	private void syncTimezone() 
	{
		if (isConnect) 
		{
			progressDialog = ProgressDialog.show(IPCMainActivity.this, "", Translator.translate("Please wait"), true, false);
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					int timezone = 0;
					TimeZone systemTZ = TimeZone.getDefault();
					Log.i("123", "systemTZ = " + systemTZ);
					long systemTimeStamp = System.currentTimeMillis();
					Log.i("123", "systemTimeStamp = " + systemTimeStamp);
					Date date = new Date(systemTimeStamp);
					String systemForMat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
					Log.i("123", "sys : " + systemForMat);
	
					// The current instant is formatted once in the default zone and once in the
					// fixed Asia/Shanghai zone, and then the default zone is restored. Both
					// strings are parsed with the same formatter, so their difference is the
					// wall-clock gap between the two zones.
					System.setProperty("user.timezone", "Asia/Shanghai");
					TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
					Log.i("123", "shanghaiTZ = " + tz);
					TimeZone.setDefault(tz);				
					long shanghaiSystemTimeStamp = System.currentTimeMillis();
					Log.i("123", "shanghaiSystemTimeStamp = " + shanghaiSystemTimeStamp);
					Date date2 = new Date(shanghaiSystemTimeStamp);
					String shanghaiForMat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date2);
					Log.i("123", "上海 : " + shanghaiForMat);
					TimeZone.setDefault(systemTZ);
					
					int shanghaiRawOffset = tz.getRawOffset();
	
					long wallClockGap = 0;
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try
					{
						Date sysDt = df.parse(systemForMat);
						Date shanghaiDt = df.parse(shanghaiForMat);
						long sysTime = sysDt.getTime();
						Log.i("123", "sysTime = " + sysTime);
						long shanghaiTime = shanghaiDt.getTime();
						Log.i("123", "shanghaiTime = " + shanghaiTime);
						wallClockGap = sysTime - shanghaiTime;
						Log.i("123", "wallClockGap = " + wallClockGap);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
	
					// Adding Shanghai's raw offset to the gap gives the phone's own offset. For
					// example, on a phone at UTC+2 the gap is -21600000 ms. Adding 28800000 gives
					// 7200000 ms, which becomes 7200 s, and timezone = -7200. Because formatting uses the
					// live zone, any daylight saving in effect is included.
					int phoneOffset = (int) wallClockGap + shanghaiRawOffset;
					Log.i("123", "phoneOffset = " + phoneOffset);
					
					timezone = (phoneOffset / 1000) * (-1);
					Log.i("123", "timezone = " + timezone);
	
					try 
					{
						JSONObject obj = new JSONObject();
						obj.put("ntp_enable", 1);
						obj.put("ntp_svr", "time.windows.com");
						// The payload enables NTP, names a time server and sends timezone as the
						// timezone.
						obj.put("timezone", timezone);
						NativeCaller.SetParam(userid, 8213, obj.toString());
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
				}
			}).start();
		}
	}
	
	
    /**
     * Formats the current time at a fixed offset given in hours. Offsets above 13 or below -12 are
     * treated as 0. For example, 5.5 becomes 19800000 ms. The first zone ID with that raw offset
     * names a SimpleTimeZone without daylight rules. If no ID matches, the default zone is used.
     */
    public static String getFormatedDateString(float timeZoneOffset)
    {
        if (timeZoneOffset > 13 || timeZoneOffset < -12)
        {
            timeZoneOffset = 0;
        }
       
        int newTime = (int) (timeZoneOffset * 60 * 60 * 1000);
        TimeZone timeZone;
        String[] ids = TimeZone.getAvailableIDs(newTime);
        if (ids.length == 0)
        {
            // if no ids were returned, something is wrong. get the default timezone
            timeZone = TimeZone.getDefault();
        }
        else
        {
            timeZone = new SimpleTimeZone(newTime, ids[0]);

        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());

    }
	
	/**
	 * Starts a format with an empty payload. Its completion, type 8228, arrives in
	 * callBack_setParam, which closes the spinner and reports success.
	 */
	private void formatSDCard() 
	{
		if (isConnect) 
		{
			progressDialog = ProgressDialog.show(IPCMainActivity.this, "", Translator.translate("Please wait"), true, false);
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					NativeCaller.SetParam(userid, 8228, "");
				}
			}).start();
		}
	}

	View wifiView;

	/**
	 * canCloseDialog keeps the Wi-Fi dialog open across failed validation. Cancel marks the dialog
	 * closable. Confirm first marks it not closable, so a validation alert leaves the form in
	 * place, and marks it closable again only on success.
	 */
	private void setWifi() 
	{
		if (isConnect) 
		{
			ViewGroup vg = (ViewGroup) wifiView.getParent();
			if (vg != null) 
			{
				vg.removeView(wifiView);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
			builder.setTitle(Translator.translate("Wifi Setting"));
			builder.setView(wifiView);
			builder.setNegativeButton(Translator.translate("Cancel"),new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					canCloseDialog(dialog, true);
				}
			});
			builder.setPositiveButton(Translator.translate("Confirm"),new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					wifiDialog = dialog;
					canCloseDialog(dialog, false);
					
					String wifiName = ssidTextView.getText().toString();
					// The checks run in order: empty SSID, then mismatched passwords, then empty
					// password. Two empty fields are equal, so they pass the mismatch test and are
					// caught by the empty check.
					if("".equals(wifiName))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
						builder.setMessage(Translator.translate("empty ssid is forbidden"));
						builder.setNegativeButton(Translator.translate("OK"), null);

						AlertDialog alertDialog = builder.show();
					    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
					    messageText.setGravity(Gravity.CENTER);
						
					}
					else
					{
						String pwd1 = pwdTextView.getText().toString();
						String pwd2 = pwdAgainTextView.getText().toString();
						if (!pwd1.equals(pwd2)) 
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
							builder.setMessage(Translator.translate("The two passwords you entered did not match"));
							builder.setNegativeButton(Translator.translate("OK"), null);
		
							AlertDialog alertDialog = builder.show();
						    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
						    messageText.setGravity(Gravity.CENTER);
		
						} 
						else if("".equals(pwd1) || "".equals(pwd2))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
							builder.setMessage(Translator.translate("empty password is forbidden"));
							builder.setNegativeButton(Translator.translate("OK"), null);
		
							AlertDialog alertDialog = builder.show();
						    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
						    messageText.setGravity(Gravity.CENTER);
						}
						else 
						{
							if(ssidTextView.getText().toString().length() > 0)
							{
								canCloseDialog(wifiDialog, true);
								wifiDialog.dismiss();
								// The spinner is closed by showAlert when type 8210 is answered,
								// or by the not-found and error paths below.
								progressDialog = ProgressDialog.show(IPCMainActivity.this, "", Translator.translate("Please wait"), true, false);
								new Thread(new Runnable() 
								{
									@Override
									public void run() 
									{
										// The SSID must appear in the last scan (type 8212). The
										// matched entry supplies the channel and security, and the
										// password goes into key1 when security is 1, otherwise
										// into wpa_psk. The other key fields are sent as zero or
										// empty values.
										String ssid = ssidTextView.getText().toString();
										try 
										{
											boolean wifiFound = false;
											
											if(wifiArray != null)
											{
												for (int i = 0; i < wifiArray.length(); ++i) 
												{
													JSONObject wifiObject = wifiArray.getJSONObject(i);
													if (ssid.equals(wifiObject.getString("ssid"))) 
													{
														JSONObject obj = new JSONObject();
														obj.put("authtype", wifiObject.getInt("security"));
														obj.put("channel",wifiObject.getInt("channel"));
														obj.put("defkey", 0);
														obj.put("encrypt", 0);
														obj.put("key1_bits", 0);
														obj.put("key2", "");
														obj.put("key2_bits", 0);
														obj.put("key3", "");
														obj.put("key3_bits", 0);
														obj.put("key4", "");
														obj.put("key4_bits", 0);
														obj.put("keyformat", 0);
														obj.put("mode", 0);
														obj.put("ssid", ssid);
														if (wifiObject.getInt("security") == 1) 
														{
															obj.put("key1", pwd1);
															obj.put("wpa_psk", "");
														} 
														else 
														{
															obj.put("key1", "");
															obj.put("wpa_psk", pwd1);
														}
														obj.put("enable", 1);
														NativeCaller.SetParam(userid, 8210, obj.toString());
														wifiFound = true;
														break;
													}
												}
											}
											
											
											// An SSID that is not in the scan, or a null scan,
											// only closes the spinner. No command is sent and no
											// message is shown.
											if (!wifiFound) 
											{
												runOnUiThread(new Runnable() 
												{

													@Override
													public void run() 
													{
														if (progressDialog != null) 
														{
															progressDialog.dismiss();
															progressDialog = null;
														}
													}
												});
											}
										} 
										catch (Exception e) 
										{
											runOnUiThread(new Runnable() 
											{

												@Override
												public void run() 
												{
													if (progressDialog != null) 
													{
														progressDialog.dismiss();
														progressDialog = null;
													}
												}
											});

											e.printStackTrace();
										}
									}
								}).start();
							}
						}
					}
					

				}
			});
			// Touching outside does not close the form, so entered passwords are kept until Cancel
			// or a successful Confirm.
			Dialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * Callbacks that are not on the UI thread use this to report a result. It always closes any
	 * shared spinner before showing the centered alert.
	 */
	private void showAlert(final String msg) 
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (progressDialog != null) 
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						IPCMainActivity.this);
				builder.setMessage(msg);
				builder.setNegativeButton(Translator.translate("OK"), null);

				AlertDialog alertDialog = builder.show();
			    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
			    messageText.setGravity(Gravity.CENTER);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Landscape makes the video fill the whole screen and hides the navigation bar and
				// both control panels.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
				{
					final DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int dmWidth = dm.widthPixels;
					int dmHeight = dm.heightPixels;

					android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) glView.getLayoutParams();
					lp.width = dmWidth;
					lp.height = dmHeight;

					glView.setLayoutParams(lp);
					glView.setX(0);
					glView.setY(0);
					navBar.setVisibility(View.GONE);
					
					featureView.setVisibility(View.GONE);
					moveView.setVisibility(View.GONE);
				} 
				else if (orientation == Configuration.ORIENTATION_PORTRAIT) 
				{
					// Portrait restores the 4:3 size at the origin. The feature panel comes back
					// only when connected, and the move panel stays hidden until Move is pressed
					// again.
					final DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					int dmWidth = dm.widthPixels;
					int dmHeight = dm.heightPixels;

					android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) glView.getLayoutParams();
					lp.width = dmWidth;
					lp.height = dmWidth * 3 / 4;
					glView.setLayoutParams(lp);
					glView.setX(0);
					glView.setY(0);
					navBar.setVisibility(View.VISIBLE);
					controlView.setVisibility(View.VISIBLE);
					if(isConnect)
					{
						featureView.setVisibility(View.VISIBLE);
					}
					else
					{
						featureView.setVisibility(View.INVISIBLE);
					}
					moveView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Toggles the dialog's internal "mShowing" flag so a button click does not dismiss it.
	 */
	private void canCloseDialog(DialogInterface dialog, boolean close) 
	{
		try 
		{
			// The field is looked up on the superclass of the dialog's runtime class. Any lookup
			// or access failure is only printed.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");  
            field.setAccessible(true);  
            field.set(dialog, close);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The settings menu item is consumed without any action. Every other item goes to the
		// superclass.
		int id = item.getItemId();

		if (id == R.id.action_settings) 
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The user-mode dialog reuses the same layout with the admin and demo block hidden, so only
	 * record playback is reachable. Unlike the admin cell, it stops the stream without touching
	 * audio.
	 */
	private void initUserModeSettingView()
	{
		settingView = LayoutInflater.from(this).inflate(R.layout.setting, null);
		
		LinearLayout adminAndDemoView = (LinearLayout) settingView.findViewById(R.id.mode_adminanddemo_display);
		adminAndDemoView.setVisibility(View.GONE);
		
		TextView playRecordText = (TextView) settingView.findViewById(R.id.play_record_text);
		playRecordText.setText(Translator.translate("Play Record"));
		LinearLayout playRecordCell = (LinearLayout) settingView.findViewById(R.id.play_record_cell);
		playRecordCell.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v)
			{
				settingDialog.dismiss();
				settingDialog = null;
				NativeCaller.StopStream(userid);
				pushViewControllerForResult(RecordSearchActivity.class,null, true, 1);
			}
		});
		
	}
	
	
	/**
	 * Packs the two flags into one value: 0 for neither, 1 for vertical only, 2 for horizontal
	 * only and 3 for both. This is the reverse of the decoding done for type 8229 in
	 * callBack_getParam. The value is sent with param 5 as type 8230.
	 */
	private void setFlip() 
	{
		int value = 0;
		if (verticalFlip && !horizontalFlip)
		{
			value = 1;
		} else if (!verticalFlip && horizontalFlip) {
			value = 2;
		} else if (verticalFlip && horizontalFlip) {
			value = 3;
		}
		JSONObject flipObj = new JSONObject();
		try {
			flipObj.put("param", 5);
			flipObj.put("value", value);
		} catch (Exception e) {
			flipObj = null;
		}

		if (flipObj != null) 
		{
			Log.i("123", "setFlip");
			NativeCaller.SetParam(userid, 8230, flipObj.toString());
		}
	}

	/**
	 * Status events for other handles are dropped. A matching status goes to statusHandler as arg1 of a
	 * what 0 message, and an EventMessage carrying it is posted on the EventBus.
	 */
	@Override
	public void receiveDeviceStatus(long userid, int status)
	{
		if(IPCMainActivity.userid == userid)
		{
			Message msg = statusHandler.obtainMessage(0, status, 0);
			statusHandler.sendMessage(msg);
			
			de.greenrobot.event.EventBus.getDefault().post(new EventMessage("DEVICESTATUS", status));
			
		}
		
	}

	/**
	 * Stores each parameter reply for this handle by type. A parse failure sets that cache to
	 * null, and later readers treat null as missing.
	 */
	@Override
	public void callBack_getParam(long UserID, long nType, final String param)
	{
		if (UserID == userid)
		{
			if (nType == 8229L)
			{
				Log.i("123", "GET_CAMERA_PARAMS");
				
				try 
				{
					camParamJSONObject = new JSONObject(param);
					int flip = camParamJSONObject.getInt("flip");
					Log.i("123", "flip = " + flip);
					// Decodes the same values setFlip sends. Any other value leaves both flags
					// unchanged.
					switch(flip)
					{
					case 0:
						horizontalFlip = false;
						verticalFlip = false;
						break;
					case 1:
						horizontalFlip = false;
						verticalFlip = true;
						break;
					case 2:
						horizontalFlip = true;
						verticalFlip = false;
						break;
					case 3:
						horizontalFlip = true;
						verticalFlip = true;
						break;
					}
					Log.i("123", "GetParam.horizontalFlip = " + horizontalFlip + " | verticalFlip = " + verticalFlip);
				}
				catch (Exception e) 
				{
					camParamJSONObject = null;
				}
				Log.i("123", "camParamJSONObject = " + camParamJSONObject);
			}
			else if (nType == 8212L)
			{
				try 
				{
					wifiArray = new JSONArray(param);
				} 
				catch (JSONException e) 
				{
					wifiArray = null;
					e.printStackTrace();
				}
			}
			else if (nType == 8216L)
			{
				try
				{
					alarmParamJSONObject = new JSONObject(param);
				}
				catch (Exception e) 
				{
					alarmParamJSONObject = null;
				}
			}
			else if (nType == 9985L)
			{
				Log.i("123", "GET_PARAM_STATUS");
				try
				{
					// The object is stored before the message is posted, because alertHandler reads
					// this field and not the message.
					statusParamJSONObject = new JSONObject(param);
					Log.i("123", "GET_PARAM_STATUS statusParamJSONObject = " + statusParamJSONObject.toString());
					Message message = Message.obtain();
					message.what = GET_PARAM_STATUS_CODE;
					alertHandler.sendMessage(message);
				}
				catch (Exception e) 
				{
					statusParamJSONObject = null;
				}
			}
		}

	}

	@Override
	public void callBack_setParam(long UserID, long nType, int nResult) 
	{
		// Replies are not filtered by UserID. While isInit is true, only type 8194, the last write
		// of the init sequence, matters: it ends initialization, sets isConnect and tells the user
		// to reconnect later.
		int type = (int) nType;
		if (isInit) 
		{
			if (type == 8194)
			{
				isInit = false;
				isConnect = true;

				showAlert(Translator.translate("IPC Initializing,Please connect again 1 minute later"));
			}
		}
		else 
		{
			// After initialization, each reply type maps to its flow: the timezone sync, the Wi-Fi
			// write, the SD format and the motion toggle. The first three close the spinner
			// through showAlert.
			if (type == 8213)
			{
				showAlert(Translator.translate("MatiSight™'s timezone is synchronized with your smartphone."));
			}
			else if (type == 8210)
			{
				showAlert(Translator.translate("Finish setting, please restart your MatiSight™."));
			}
			else if(type == 8228)
			{
				showAlert(Translator.translate("Format SD Card is completed"));
			}
			else if(type == 8215)
			{
				// The motion toggle only needs its spinner closed, so no alert is shown.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (progressDialog != null)
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				});
			}
		}
	}

	/**
	 * Receives device status from receiveDeviceStatus on the activity's thread. Only 100 and 1
	 * lead to action, and every other status is just logged.
	 */
	private Handler statusHandler = new Handler() 
	{

		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case 0: 
			{
				if (msg.arg1 == 0)
				{
					Log.i("123", "连接中...");
				} 
				else if (msg.arg1 == 100) 
				{
					Log.i("123", "在线");
					// 注册监听
					BridgeService.setPlayListener(IPCMainActivity.this);
					// 加载
					new LoadTask().execute();

					new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							// In init mode, after reconnecting with an empty password, the camera
							// is configured from scratch: alias, recording options, alarm
							// settings, timezone, and finally the user list. The user list goes
							// last because its reply, type 8194, is what ends init mode.
							if (isInit) 
							{ 
								try 
								{									
									JSONObject aliasObj = new JSONObject();
									aliasObj.put("alias", IpcConstants.DEVICE_ALIAS);
									NativeCaller.SetParam(userid, 9986, aliasObj.toString()); 
									
									
									JSONObject recordObj = new JSONObject();
									recordObj.put("record_cover", 1);
									recordObj.put("record_audio", 1);
									NativeCaller.SetParam(userid, 8226, recordObj.toString());
									
									JSONObject alarmObj = new JSONObject();
									alarmObj.put("alarm_audio", 0);
									alarmObj.put("alarm_temp", 0);
									alarmObj.put("alarmpresetsit", 0);
									alarmObj.put("input_armed", 0);
									alarmObj.put("ioin_level", 1);
									alarmObj.put("iolinkage", 0);
									alarmObj.put("iolinkage_level", 0);
									alarmObj.put("mail", 0);

									alarmObj.put("motion_armed", 1);
									alarmObj.put("motion_sensitivity", 5);
									
									alarmObj.put("pirenable", 0);
									alarmObj.put("record", 1);
									
									alarmObj.put("schedule_enable", 1);
									
									alarmObj.put("schedule_fri_0", -1);
									alarmObj.put("schedule_fri_1", -1);
									alarmObj.put("schedule_fri_2", -1);
									
									alarmObj.put("schedule_mon_0", -1);
									alarmObj.put("schedule_mon_1", -1);
									alarmObj.put("schedule_mon_2", -1);
									
									alarmObj.put("schedule_sat_0", -1);
									alarmObj.put("schedule_sat_1", -1);
									alarmObj.put("schedule_sat_2", -1);
									
									alarmObj.put("schedule_sun_0", -1);
									alarmObj.put("schedule_sun_1", -1);
									alarmObj.put("schedule_sun_2", -1);
									
									alarmObj.put("schedule_thu_0", -1);
									alarmObj.put("schedule_thu_1", -1);
									alarmObj.put("schedule_thu_2", -1);
									
									alarmObj.put("schedule_tue_0", -1);
									alarmObj.put("schedule_tue_1", -1);
									alarmObj.put("schedule_tue_2", -1);
									
									alarmObj.put("schedule_wed_0", -1);
									alarmObj.put("schedule_wed_1", -1);
									alarmObj.put("schedule_wed_2", -1);
									
									
									alarmObj.put("snapshot", 0);
									alarmObj.put("upload_interval", 0);
									NativeCaller.SetParam(userid, 8215, alarmObj.toString());
									
									
									JSONObject tzobj = new JSONObject();
									tzobj.put("ntp_enable", 1);
									tzobj.put("ntp_svr", "time.windows.com");
									TimeZone systemTZ = TimeZone.getDefault();
									
									int tz = systemTZ.getRawOffset();
									// The raw offset excludes daylight saving, and it is converted
									// to seconds with the sign reversed. For example, UTC+8 gives
									// 28800000 / 1000 * -1 = -28800.
									tz = (tz / 1000)*(-1);
									
									tzobj.put("timezone", tz);
									NativeCaller.SetParam(userid, 8213, tzobj.toString());

									JSONObject userObj = new JSONObject();
									userObj.put("user1", "");
									userObj.put("pwd1", "");
									userObj.put("user2", "");
									userObj.put("pwd2", "");
									// Only the third user slot is filled, with "admin" and the
									// password from the intent, which is then expected on the next
									// connect.
									userObj.put("user3", "admin");
									userObj.put("pwd3", pwd);
									NativeCaller.SetParam(userid, 8194, userObj.toString());
								}
								catch (Exception e) 
								{
									e.printStackTrace();
								}
							} 
							else 
							{
								// In normal mode, the Wi-Fi scan, camera and alarm parameters and status are
								// requested first. Their replies arrive in callBack_getParam, and
								// then the renderer is bound and the stream started.
								NativeCaller.getDeviceParam(userid, 8212);
								NativeCaller.getDeviceParam(userid, 8229);
								NativeCaller.getDeviceParam(userid, 8216);
								NativeCaller.getDeviceParam(userid, 9985);	
								
								NativeCaller.setRender(userid, myRender);
								NativeCaller.StartStream(userid, 10, 1);
							}

						}
					}).start();
				} 
				else if (msg.arg1 == 101)
				{
					Log.i("123", "连接错误");

				} 
				else if (msg.arg1 == 10) 
				{
					Log.i("123", "连接超时");
				}
				else if (msg.arg1 == 9)
				{
					Log.i("123", "不在线");
				} 
				else if (msg.arg1 == 5)
				{
					Log.i("123", "无效ID");
				}
				else if (msg.arg1 == 11) 
				{
					Log.i("123", "断开");
				}
				else if (msg.arg1 == 1) 
				{
					Log.i("123", "用户名密码错误");
					// 用户名密码错误
					// 如果是使用系统默认密码实现连接
					// 则忽略该错误
					// 如果已经是错误的密码建立的连接
					// 则显示未可以连接
					if (errorPwd)
					{
						
						if (userid > 0) 
						{
							NativeCaller.Stop(userid);
							NativeCaller.DestroyInstance(userid);
							userid = -1;
						}
						Message message = Message.obtain();
						message.what = ERRORPWD_HANDLER_CODE;
						alertHandler.sendMessage(message); 
					} 
					else 
					{
						// On the first failure with a non-empty password, the handle is torn down
						// and the device reopened with an empty password in init mode, so it can
						// be configured. An empty password that fails is ignored.
						if (!pwd.equals("")) 
						{
							errorPwd = true;
							
							if (userid > 0) 
							{
								NativeCaller.Stop(userid);
								NativeCaller.DestroyInstance(userid);
								userid = -1;
							}
							
							// 所以在这里要对摄像头进行初始化,
							// 初始化成功之后要提示用户重新连接
							isInit = true;
							long uid = NativeCaller.CreateInstance("admin", "", "", 0, devID, 1);
							if (uid > 0) 
							{
								int start = NativeCaller.Start(uid);
								if (start > 0) 
								{
									userid = uid;
								}
							}
						}
					}

				}
			}
				break;

			}
		}
	};

	@Override
	public void cameraGetParamsResult(long userid, String cameraParams) 
	{
		Log.i("123", "cameraGetParamsResult");
	}

	/**
	 * Raw RGB frames are not used, because frames are drawn by MyRender.
	 */
	@Override
	public void callBack_RGB(long userid, byte[] rgb, int w, int h, int bitcount)
	{

	}

	/**
	 * Wraps each PCM chunk in a buffer record with a fixed start code and its length. It is queued
	 * only while the player is running, so nothing builds up while muted.
	 */
	@Override
	public void callBackAudioData(long userID, byte[] pcm, int size) 
	{
		if (userID == userid) 
		{
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();

			head.length = size;
			head.startcode = 0xFF00FF;
			data.head = head;
			data.data = pcm;

			if (audioPlayer.isAudioPlaying()) 
			{
				audioBuffer.addData(data);
			}
		}
	}

	@Override
	public void callBackVideoData(long userID, byte[] data, int type, int size) 
	{

	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String params) 
	{
		Log.i("123", "smartAlarmCodeGetParamsResult");
	}

	@Override
	public void smartAlarmNotify(long userid, String message) 
	{
		Log.i("123", "smartAlarmNotify");
	}

	@Override
	public void recordFileList(long UserID, int filecount, String fname, String strDate, int size) 
	{
		Log.i("123", "recordFileList");
	}

	/**
	 * Runs when video starts. It acts only while a progress dialog is showing, which after
	 * connectIPC is the connection spinner. It reveals the controls, requests the first frame as a
	 * thumbnail and sets isConnect, which the watchdog checks.
	 */
	@Override
	public void initComplete(int size, int width, int height)
	{
		runOnUiThread(new Runnable() 
		{

			@Override
			public void run() 
			{
				if (progressDialog != null) 
				{
					progressDialog.dismiss();
					progressDialog = null;
					featureView.setVisibility(View.VISIBLE);

					if (isInitTakePicture)
					{
						myRender.setTakePicture(true);
					}
					isConnect = true;

				}
			}
		});

	}

	/**
	 * The first frame becomes the device thumbnail and later frames become saved photos. In both
	 * cases the YUV frame is converted to RGB565 at 2 bytes per pixel, so a 640x480 frame needs a
	 * 614400-byte array.
	 */
	@Override
	public void takePicture(byte[] imageBuffer, int width, int height) 
	{
		if (isInitTakePicture) 
		{
			byte[] rgb565 = new byte[width * height * 2];
			NativeCaller.YUV420ToRGB565(imageBuffer, rgb565, width, height);
			ByteBuffer rgb565Buffer = ByteBuffer.wrap(rgb565);
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bmp.copyPixelsFromBuffer(rgb565Buffer);

			// 采用默认的大小进行裁剪
			Bitmap ipcImage = ThumbnailUtils.extractThumbnail(bmp, 132, 100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

			// 创建文件夹
			String genPath = Environment.getExternalStorageDirectory().toString() + "/" + IpcConstants.FOLDER_NAME;
			File genFile = new File(genPath);
			if (!genFile.exists())
			{
				genFile.mkdir();
			}
			// 保存ipc截图到这个文件夹下
			String path = genPath + "/.ipc";// 隐层文件夹存储

			File file = new File(path);
			if (!file.exists())
			{
				file.mkdir();
			}

			// 存储截图
			String fileName = path + "/" + devID + ".jpg";
			File snapshotFile = new File(fileName);

			try 
			{
				snapshotFile.createNewFile();

				FileOutputStream fos = new FileOutputStream(snapshotFile);
				ipcImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				// 更新相册
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
				{ // 版本号4.4
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)));
				} 
				else 
				{ // 版本号4.4以下
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

			// 更行更新时间
			String upDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

			// 更新数据库Json文件
			DatabaseHelper db = new DatabaseHelper(IPCMainActivity.this);

			// Finds the camera accessory whose accessory_id equals mDataMap's "id", records the
			// thumbnail path and update time, and saves the whole device map back.
			Map<String, Object> device = DeviceStore.loadDevice(db);
			
			ArrayList<Map<String, Object>> accessoryList = (ArrayList<Map<String, Object>>) device.get("camera_accessory");
			for (int i = 0; i < accessoryList.size(); i++) 
			{
				Map<String, Object> accessory = accessoryList.get(i);
				if (mDataMap.get("id").equals(accessory.get("accessory_id"))) 
				{
					accessory.put(AppConstants.ACCESSORY_PATH_KEY, fileName);
					accessory.put(AppConstants.ACCESSORY_UPDATE_TIME_KEY, upDateTime);

					accessoryList.set(i, accessory);
				}
			}
			device.put("camera_accessory", accessoryList);
			DeviceStore.saveDevice(db, device);

			// Clearing the flag sends every later snapshot down the full-size, timestamped branch.
			isInitTakePicture = false;

		} 
		else 
		{
			byte[] rgb565 = new byte[width * height * 2];
			NativeCaller.YUV420ToRGB565(imageBuffer, rgb565, width, height);
			ByteBuffer rgb565Buffer = ByteBuffer.wrap(rgb565);
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bmp.copyPixelsFromBuffer(rgb565Buffer);
			String path = Environment.getExternalStorageDirectory().toString()+ "/" + IpcConstants.FOLDER_NAME;
			File file = new File(path);
			if (!file.exists()) 
			{
				file.mkdir();
			}

			// 获取当前时间
			String strDate = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new java.util.Date());
			// A timestamp in yyyy.MM.dd_HH.mm.ss form after devID keeps each saved photo unique
			// per second.
			String fileName = path + "/" + devID + "_" + strDate + ".jpg";

			File snapshotFile = new File(fileName);

			try 
			{
				snapshotFile.createNewFile();

				FileOutputStream fos = new FileOutputStream(snapshotFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				// 更新相册
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
				{ 
					// 版本号4.4
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)));
				} 
				else
				{ 
					// 版本号4.4以下
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}

				// 显示成功信息
				runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
						builder.setMessage(Translator.translate("Save the photo successfully"));
						builder.setNegativeButton(Translator.translate("OK"), null);

						AlertDialog alertDialog = builder.show();
					    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
					    messageText.setGravity(Gravity.CENTER);
					}
				});

			} 
			catch (Exception e) 
			{
				// 显示失败信息
				runOnUiThread(new Runnable() 
				{

					@Override
					public void run() 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(IPCMainActivity.this);
						builder.setMessage(Translator.translate("Fail to save the photo"));
						builder.setNegativeButton(Translator.translate("OK"), null);

						AlertDialog alertDialog = builder.show();
					    TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
					    messageText.setGravity(Gravity.CENTER);
					}
				});
				
			}

		}

	}

	/**
	 * The recorder runs only while Talk is held, so every chunk here is forwarded as talk data to
	 * the current handle.
	 */
	@Override
	public void AudioRecordData(byte[] data, int len) 
	{
		Log.i("123", "AudioRecordData");
		NativeCaller.SendTalkData(userid, data, len);
	}

	/**
	 * Runs off the UI thread once the device is online. It binds the renderer, starts the stream
	 * with the same arguments onActivityResult uses, and then sends two type 8230 settings: param
	 * 13 with value 1024, and param 6 with value 15.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			NativeCaller.setRender(userid, myRender);
			NativeCaller.StartStream(userid, 10, 1);
			
			JSONObject obj;
			try 
			{
				obj = new JSONObject();
				obj.put("param", 13);
				obj.put("value", 1024);
				NativeCaller.SetParam(userid, 8230, obj.toString());
				JSONObject obj1 = new JSONObject();
				obj1.put("param", 6);
				obj1.put("value",15);
				NativeCaller.SetParam(userid, 8230, obj1.toString());
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}

			
			return null;
		}
	}
}
