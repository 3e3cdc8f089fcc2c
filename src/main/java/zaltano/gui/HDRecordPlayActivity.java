/*
 * Plays back a recorded clip from a camera in a GL view, with a seek bar and a play/pause toggle.
 * onCreate builds a Camera from the "pid", "user" and "password" extras, keeps the 8-byte start
 * time, and sizes the seek bar from the clip length. It then registers this activity for session
 * and play-state callbacks, connects, and shows a wait dialog. Playback starts only after the
 * session reports state 4 and the camera answers the 28951 request; receiveIOCtrlData then sets
 * DST mode, chooses startTime and starts playback on the UI thread. Later callbacks move the seek
 * bar and mark the end of playback, and onDestroy tears the connection down.
 */
package zaltano.gui;

import dradazo.itaffy.me.dradazo.player.Camera;
import dradazo.itaffy.me.dradazo.player.MyLiveViewGLMonitor;
import dradazo.itaffy.me.dradazo.player.PlaybackState;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.callback.ICameraPlayStateCallback;
import com.velrevia.content.VelreViaDefines;
import com.velrevia.control.HiCamera;

import zaltano.util.MySeekBar;

public class HDRecordPlayActivity extends BaseActivity implements ICameraIOSessionCallback,
		ICameraPlayStateCallback {
	Camera myCamera;
	/* 播放按钮 */
	ToggleButton pauseBtn;
	/* 进度条 */
	MySeekBar seekBar;
	private int progressTime;
	private long startTimeLong;
	private long endTimeLong;
	/**
	 * 0 means no play time has been seen yet; the first callbackPlayUTC value becomes the base for
	 * progress.
	 */
	long firstPlayTime = 0;
	/* 视频时长 */
	long duration = 0;
	String fileName;
	private byte[] oldStartTime;
	/**
	 * Start time actually sent to the camera; it stays null until the time zone reply arrives.
	 */
	private byte[] startTime;
	int progress = 0;
	private final int MEDIA_STATE_STOPPED = 0;
	private final int MEDIA_STATE_PLAYING = 1;
	private final int MEDIA_STATE_PAUSED  = 2;
	private boolean isEnd = false;
	/**
	 * Set to false for exactly one toggle change made by callbackState, so the listener skips that
	 * change instead of sending a request.
	 */
	private boolean isForClick = true;
	private TextView nav_bar_name_textObj;
    MyLiveViewGLMonitor ipcglView;
    ProgressDialog progressDialog;
	private long playback_time;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myCamera != null) {
			// After stopping and disconnecting, listeners are removed and myCamera is nulled, so late
			// callbacks fail the hiCamera == myCamera checks.
			myCamera.stopPlayback();
			myCamera.disconnect();
			myCamera.unregisterIOSessionListener();
			myCamera.unregisterPlayStateListener(this);
			myCamera = null;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hd_record_play);
		nav_bar_name_textObj = (TextView)this.findViewById(R.id.nav_bar_name_text);
    	nav_bar_name_textObj.setText(LanguageUtil.translate("MAGICTRL"));
		ipcglView = (MyLiveViewGLMonitor) this
				.findViewById(R.id.glview);
		Bundle bundle = this.getIntent().getExtras();
		myCamera = new Camera(bundle.getString("pid"),
				bundle.getString("user"), bundle.getString("password"));
		myCamera.setLiveShowMonitor(ipcglView);
		byte[] b_startTime = bundle.getByteArray("st");
		oldStartTime = new byte[8];
		// Only the first 8 bytes of "st" are kept; a shorter array makes arraycopy throw.
		System.arraycopy(b_startTime, 0, oldStartTime, 0, 8);
		playback_time = bundle.getLong("pb_time");
		startTimeLong = bundle.getLong("start_time");
		endTimeLong = bundle.getLong("end_time");
		// Clip length in seconds, the unit of the play times in callbackPlayUTC; start_time and
		// end_time are in milliseconds. For example, 1000 and 601000 give a seek bar max of 600.
		duration = (endTimeLong - startTimeLong) / 1000;
		myCamera.registerIOSessionListener(this);
		myCamera.registerPlayStateListener(this);
		myCamera.connect();
		Button backBtn = (Button) this.findViewById(R.id.nav_bar_left_btn);
		backBtn.setText(LanguageUtil.translate("Back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popViewController(true);
			}
		});
		pauseBtn = (ToggleButton) this.findViewById(R.id.resume_pause_btn);
		/**
		 * 设置开始 暂停 播放按钮的控制
		 */
		pauseBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// After the end of playback, a toggle restarts playback from startTime. Otherwise
				// it sends an 8195 request built from startTime, the same one whether the toggle
				// is checked or not.
				if (isForClick) {
					if (isEnd) {
						isEnd = false;
						myCamera.startPlayback(new VelreViaDefines.STimeDay(
								startTime, 0), ipcglView);
					} else {
						if (isChecked) {
							myCamera.sendIOCtrl(
									8195,
									VelreViaDefines.HI_P2P_S_PB_PLAY_REQ
											.parseContent(0,
													(short) 3,
													startTime));
						} else {
							myCamera.sendIOCtrl(
									8195,
									VelreViaDefines.HI_P2P_S_PB_PLAY_REQ
											.parseContent(0,
													(short) 3,
													startTime));
						}
					}
				}else{
					isForClick = true;
				}
			}
		});
		/**
		 * 设置进度条
		 */
		seekBar = (MySeekBar) findViewById(R.id.seekBar);
		seekBar.setMax((int) duration);
		// Not cancelable, so it stays until receiveIOCtrlData dismisses it when playback starts.
		progressDialog = ProgressDialog.show(this, null,LanguageUtil.translate("Please wait"),true,false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_record_play, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void callbackState(HiCamera hiCamera, int state, int width, int height) {
		// State 1 is treated as end of playback. Progress resets, and the toggle is flipped with
		// isForClick false so its listener ignores the change.
		if ((state == 1)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isEnd = true;
					isForClick = false;
					seekBar.setProgress(0);
					// Setting the opposite of the current state guarantees a change event, and
					// that event is what sets isForClick back to true.
					pauseBtn.setChecked(!pauseBtn.isChecked());
				}
			});
		}
	}

	@Override
	public void callbackPlayUTC(HiCamera hiCamera, final int playUTC) {
		// Updates are skipped for other cameras and while PlaybackState.mode is 3.
		if (hiCamera == myCamera
				&& PlaybackState.mode != 3) {
			if (firstPlayTime == 0) {
				// Example: a first value of 5000 followed later by 5030 gives a progress of 30.
				firstPlayTime = playUTC;
			}
			final long elapsed = playUTC - firstPlayTime;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					seekBar.setProgress((int) elapsed);
				}
			});
		}
	}

	@Override
	public void receiveSessionState(HiCamera hiCamera, int state) {
		// Session state 4: request the camera's time zone settings
		if (state == 4) {
			myCamera.sendIOCtrl(28951, null);
		}
	}

	@Override
	public void receiveIOCtrlData(HiCamera hiCamera, int command, byte[] data,
			int status) {
		// Replies from another camera or with a nonzero status are ignored, which leaves startTime
		// unset and the wait dialog shown.
		if (hiCamera == myCamera && status == 0) {
			if (command == 28951) {
				VelreViaDefines.HI_P2P_S_TIME_ZONE timezone = new VelreViaDefines.HI_P2P_S_TIME_ZONE(
						data);
				if (timezone.u32DstMode == 1) {
					myCamera.setDstMode(true);
				} else {
					myCamera.setDstMode(false);
				}
				// If getCommandFunction(16729) is true, the original bytes are used. Otherwise,
				// with DST on, the time is rebuilt through STimeDay.resetData(-1) and re-encoded;
				// with DST off, the original bytes are used.
				if (myCamera
						.getCommandFunction(16729)) {
					startTime = oldStartTime;
				} else {
					if (myCamera.isDstMode()) {
						VelreViaDefines.STimeDay newTime = new VelreViaDefines.STimeDay(
								oldStartTime, 0);
						newTime.resetData(-1);
						startTime = newTime.parseContent();
					} else {
						startTime = oldStartTime;
					}
				}
				// The dialog and the GL view are handled on the UI thread, so this work is posted
				// there rather than run inside the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(progressDialog!=null)
						progressDialog.dismiss();
						myCamera.startPlayback(new VelreViaDefines.STimeDay(
								startTime, 0), ipcglView);
					}
				});
			}
		}
	}
}
