/*
 * Runs the live view of one HD camera. onCreate reads the extras into a CameraInfo, puts the
 * player's monitor into the layout, wires the controls and only then starts a LivePlayer, whose
 * PlayerListener callbacks drive the screen. onPrePlay shows a wait dialog. onPlaying or
 * onConnectFailed closes it, and each onPlaying reveals the feature controls while only the first
 * stores the thumbnail. Picking the record list stops the stream; onActivityResult restarts it
 * with initCamera then startPlay, the same order onCreate uses. onDestroy closes the dialog and
 * stops listening, talking and playback.
 */
package zaltano.gui;

import dradazo.itaffy.me.dradazo.player.CameraInfo;
import dradazo.itaffy.me.dradazo.player.LivePlayer;
import dradazo.itaffy.me.dradazo.player.LivePlayerBuilder;
import dradazo.itaffy.me.dradazo.player.MyLiveViewGLMonitor;
import dradazo.itaffy.me.dradazo.player.PlayerListener;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.DatabaseHelper;
import dradazo.itaffy.me.dradazo.util.DeviceStore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.google.gson.Gson;

import constants.IpcConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import zaltano.util.Translator;

/**
 * Live view of an HD camera, opened by HDListIPCActivity.watchVideo with the camera's index in
 * hd_camera_accessory, id, name, the move/listen/talk flags, its key JSON (pid, user, password)
 * and the language tables. It plays through LivePlayer on the ipcactivity_main screen, whose
 * GLSurfaceView is swapped for the player's MyLiveViewGLMonitor. PTZ, listen and talk show only
 * as the flags allow; the first frame becomes the camera's thumbnail and last-open time in its
 * record, as IPCMainActivity does for old cameras. The settings button offers "Play Record", which
 * hands the camera to HDRecordSearchActivity; playback stops on exit.
 */
public class HDIPCMainActivity extends BaseActivity implements PlayerListener {

	/**
	 * Built once in onCreate from the extras; the player, the snapshot names and the thumbnail all
	 * read it.
	 */
	private CameraInfo cameraInfo;
	private LivePlayer player;
	/**
	 * The camera's position in hd_camera_accessory; saveThumbnail uses it to find the record, so
	 * it must match the list the caller indexed.
	 */
	private int index;
	/**
	 * Non-null only while the wait dialog is shown; dismissProgress clears it so onPrePlay can
	 * show a new one.
	 */
	private ProgressDialog progressDialog;
	private View featureView, moveView;
	/**
	 * Stays true after the first onPlaying, so a restart after the record list does not overwrite
	 * the thumbnail.
	 */
	private boolean isThumbnailSaved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipcactivity_main);
		Bundle bundle = getIntent().getExtras();
		// Must run before initView, whose button texts all go through Translator.
		initLanguage(bundle);
		// An absent index reads as 0, the first camera.
		index = bundle.getInt("index");
		// Absent flags read as false, which hides that control in initView.
		cameraInfo = new CameraInfo().setId(bundle.getString("id")).setName(bundle.getString("name"))
				.setKey(bundle.getString("key")).setCanMove(bundle.getBoolean("move"))
				.setCanListen(bundle.getBoolean("listen")).setCanTalk(bundle.getBoolean("talk"));

		// The player draws into its own GL view, put where the layout's one was.
		View glView = findViewById(R.id.glview);
		// The monitor is added at the old view's index with its layout params before the old view
		// is removed, so it keeps the same place and size.
		ViewGroup parent = (ViewGroup) glView.getParent();
		MyLiveViewGLMonitor monitor = new MyLiveViewGLMonitor(this);
		parent.addView(monitor, parent.indexOfChild(glView), glView.getLayoutParams());
		parent.removeView(glView);

		initView();
		// initView has already set featureView and moveView, which the player's callbacks use once
		// startPlay runs.
		player = new LivePlayer(new LivePlayerBuilder().setActivity(this).setCallback(this).setData(cameraInfo).setView(monitor));
		player.initCamera();
		player.startPlay();
	}

	@SuppressWarnings("unchecked")
	private void initLanguage(Bundle bundle) {
		Gson gson = new Gson();
		try {
			// An absent table leaves Translator's current one in place; malformed JSON is
			// swallowed, so both tables may keep their earlier values.
			if (bundle.getString("langStr") != null) {
				Translator.translations = gson.fromJson(bundle.getString("langStr"), Map.class);
			}
			if (bundle.getString("defaultLangStr") != null) {
				Translator.defaultTranslations = gson.fromJson(bundle.getString("defaultLangStr"), Map.class);
			}
		} catch (Exception e) {
		}
	}

	private void initView() {
		((TextView) findViewById(R.id.nav_bar_name_text)).setText(cameraInfo.getName());
		Button backBtn = (Button) findViewById(R.id.nav_bar_left_btn);
		backBtn.setText(Translator.translate("Back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popViewController(true);
			}
		});
		findViewById(R.id.nav_bar_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetting();
			}
		});

		featureView = findViewById(R.id.feature_view);
		moveView = findViewById(R.id.move_view);
		// The controls show once the stream plays.
		featureView.setVisibility(View.INVISIBLE);
		moveView.setVisibility(View.INVISIBLE);
		// GONE, unlike INVISIBLE, frees the space of a control the camera lacks.
		findViewById(R.id.move_btn_layout).setVisibility(cameraInfo.canMove() ? View.VISIBLE : View.GONE);
		findViewById(R.id.talk_btn_layout).setVisibility(cameraInfo.canTalk() ? View.VISIBLE : View.GONE);
		findViewById(R.id.sound_btn_layout).setVisibility(cameraInfo.canListen() ? View.VISIBLE : View.GONE);

		Button moveBtn = (Button) findViewById(R.id.move_btn);
		moveBtn.setText(Translator.translate("Move"));
		moveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				featureView.setVisibility(View.INVISIBLE);
				moveView.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.back_to_feature_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveView.setVisibility(View.INVISIBLE);
				featureView.setVisibility(View.VISIBLE);
			}
		});
		// LivePlayer's codes: 0 up, 2 down, 4 left, 6 right, one step a press.
		int[] ptzIds = {R.id.up_btn, R.id.down_btn, R.id.left_btn, R.id.right_btn};
		for (int i = 0; i < ptzIds.length; i++) {
			// i * 2 maps 0,1,2,3 to codes 0,2,4,6, so the right button (i = 3) sends 6.
			final int code = i * 2;
			findViewById(ptzIds[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Presses before the connection is up are dropped, not queued.
					if (player.isConnected()) {
						player.controlPtz(code);
					}
				}
			});
		}

		final ToggleButton soundBtn = (ToggleButton) findViewById(R.id.sound_btn);
		soundBtn.setText(Translator.translate("Sound Off"));
		soundBtn.setTextOn(Translator.translate("Sound On"));
		soundBtn.setTextOff(Translator.translate("Sound Off"));
		soundBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On click, isChecked already holds the new state, so checked means the user just
				// switched sound on.
				if (soundBtn.isChecked()) {
					player.startListening();
				} else {
					player.stopListening();
				}
			}
		});

		Button talkBtn = (Button) findViewById(R.id.talk_btn);
		talkBtn.setText(Translator.translate("Talk"));
		// Push-to-talk: talking while pressed.
		talkBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					player.startTalk();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					player.stopTalk();
				}
				// Returning false lets the button keep its normal pressed look and click handling.
				return false;
			}
		});

		Button snapshotBtn = (Button) findViewById(R.id.snapshot_btn);
		snapshotBtn.setText(Translator.translate("Snapshot"));
		snapshotBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Year-first fields sort the snapshot files by time, and the dots and underscore
				// keep the name free of path characters.
				String strDate = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new Date());
				// An empty subFolder saves straight into FOLDER_NAME.
				String fileName = saveImage(player.getSnapshot(), "", cameraInfo.getId() + "_" + strDate);
				showAlert(Translator.translate(fileName != null ? "Save the photo successfully" : "Fail to save the photo"));
			}
		});
	}

	private void showSetting() {
		String[] items = {Translator.translate("Play Record")};
		new AlertDialog.Builder(this).setTitle(Translator.translate("IPC Setting"))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The live stream stops while records play; onActivityResult restarts it.
						player.stopListening();
						player.stopTalk();
						player.stopPlay();
						// The camera goes to the record screen through this static field, so it
						// must be set before the push.
						HDRecordSearchActivity.mIpcData = cameraInfo;
						// Request code 1; onActivityResult ignores the code and restarts the
						// stream for any return.
						pushViewControllerForResult(HDRecordSearchActivity.class, null, true, 1);
					}
				})
				.setNegativeButton(Translator.translate("Cancel"), null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((ToggleButton) findViewById(R.id.sound_btn)).setChecked(false);
		player.initCamera();
		player.startPlay();
	}

	/**
	 * Saves a JPEG under the external storage's FOLDER_NAME (plus subFolder); the path, or null.
	 */
	private String saveImage(Bitmap bitmap, String subFolder, String name) {
		if (bitmap == null) {
			return null;
		}
		// subFolder is appended with no separator, so it must begin with "/", as "/.ipc" does.
		File folder = new File(Environment.getExternalStorageDirectory() + "/" + IpcConstants.FOLDER_NAME + subFolder);
		// A failed mkdirs shows up as an exception from FileOutputStream, which returns null.
		folder.mkdirs();
		File file = new File(folder, name + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The first frame, cut to the list's thumbnail size, and the open time go into the camera's
	 * record, where HDListIPCActivity reads them.
	 */
	@SuppressWarnings("unchecked")
	private void saveThumbnail() {
		Bitmap frame = player.getSnapshot();
		// extractThumbnail scales and centre-crops the frame to 132x100. A null frame gives a null
		// path and nothing is stored; the name is the camera id, so each open replaces the same
		// file.
		String path = saveImage(frame == null ? null : ThumbnailUtils.extractThumbnail(frame, 132, 100), "/.ipc", cameraInfo.getId());
		if (path == null) {
			return;
		}
		DatabaseHelper db = new DatabaseHelper(this);
		// loadDevice parses a fresh copy, so the edits below take effect only through saveDevice.
		Map<String, Object> device = DeviceStore.loadDevice(db);
		ArrayList<Map<String, Object>> accessories = (ArrayList<Map<String, Object>>) device.get("hd_camera_accessory");
		// Guards against an index from a list that has since shrunk.
		if (accessories != null && index < accessories.size()) {
			accessories.get(index).put(AppConstants.ACCESSORY_IMAGE_PATH, path);
			accessories.get(index).put(AppConstants.ACCESSORY_LAST_OPEN_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			device.put("hd_camera_accessory", accessories);
			// saveDevice writes the record back under its own "id".
			DeviceStore.saveDevice(db, device);
		}
	}

	private void showAlert(String message) {
		// The message view exists only once the dialog is shown, so centring comes after show().
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message)
				.setNegativeButton(Translator.translate("OK"), null).show();
		((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	// PlayerListener: called from the camera's threads, so views change on the UI thread.

	@Override
	public void onPrePlay(boolean canTalkAndListen) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check keeps repeated onPrePlay calls from stacking dialogs; isFinishing
				// avoids showing one on a closing screen.
				if (progressDialog == null && !isFinishing()) {
					// Back can cancel it, but a touch outside cannot.
					progressDialog = ProgressDialog.show(HDIPCMainActivity.this, "", Translator.translate("Please wait"), true, true);
					progressDialog.setCanceledOnTouchOutside(false);
				}
			}
		});
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onConnectSuccess() {
	}

	@Override
	public void onConnectFailed(int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				if (!isFinishing()) {
					showAlert(Translator.translate("Failed to connect to MatiSight™, please make sure the WLAN/Cellular Data is working."));
				}
			}
		});
	}

	@Override
	public void onPlaying() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// A move panel the user opened stays, rather than being covered by the feature
				// row.
				if (moveView.getVisibility() != View.VISIBLE) {
					featureView.setVisibility(View.VISIBLE);
				}
				if (!isThumbnailSaved) {
					isThumbnailSaved = true;
					saveThumbnail();
				}
			}
		});
	}

	/**
	 * The player's own end callback; nothing here reacts to it.
	 */
	@Override
	public void onDestory() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
		// The player is stopped in the same order as when leaving for the record list.
		player.stopListening();
		player.stopTalk();
		player.stopPlay();
	}
}
