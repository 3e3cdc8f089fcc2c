/*
 * Plays a recorded file from the camera. Native playback started through NativeCaller draws video
 * into a GLSurfaceView through MyRender and delivers audio chunks, which are queued in a
 * CustomBuffer and read by AudioPlayer. The file name and size come from the intent extras. The
 * playback position arrives either as a RECORDPLAYPOS event on the EventBus or through
 * callBack_RecordPlayPos; both move the seek bar and stop playback near the end. The toggle button
 * pauses by stopping native playback and audio, and resumes from the last reported position.
 */
package zaltano.gui;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.EventMessage;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafer.smartalarm.R;

import hsl.p2pipcam.activity.BridgeService;
import hsl.p2pipcam.activity.MyRender;
import hsl.p2pipcam.activity.RecorderListener;
import hsl.p2pipcam.nativecaller.NativeCaller;
import hsl.p2pipcam.util.AudioPlayer;
import hsl.p2pipcam.util.CustomBuffer;
import hsl.p2pipcam.util.CustomBufferData;
import hsl.p2pipcam.util.CustomBufferHead;

import zaltano.util.MySeekBar;

public class RecordPlayActivity extends BaseActivity implements RecorderListener
{
    ToggleButton pauseBtn;
    GLSurfaceView glView;
    MyRender myRender;
    CustomBuffer audioBuffer;
    AudioPlayer audioPlayer;
    String fileName;
    MySeekBar seekBar;
    /**
     * Length of the file from the extras, in the same unit as the reported positions. It is also
     * the seek bar's maximum.
     */
    int fileSize;
    /**
     * Last reported position. It is written by callbacks and events, read on the UI thread, and
     * used as the resume point.
     */
    int progress = 0;
	/**
	 * Non-null only while the wait dialog is open, which stops a second one from opening.
	 */
	ProgressDialog progressDialog;
	private TextView nav_bar_name_textObj;
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        glView = null;
        myRender = null;
        // Cleanup mirrors onCreate: stop native playback and audio, empty the audio queue, then
        // drop the recorder listener set there.
        NativeCaller.StopPlayRecord(IPCMainActivity.userid, fileName);
        audioPlayer.AudioPlayStop();
        audioBuffer.ClearAll();
        BridgeService.setRecorderListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_play);

        // Registered before startPlayRecord below, so this activity is the listener from the
        // moment playback begins.
        BridgeService.setRecorderListener(this);
        
        nav_bar_name_textObj=(TextView) findViewById(R.id.nav_bar_name_text);
		nav_bar_name_textObj.setText(LanguageUtil.translate("MAGICTRL"));
        // 视频
        glView = (GLSurfaceView) findViewById(R.id.glview);
        myRender = new MyRender(glView);
        glView.setRenderer(myRender);

        Bundle bundle = getIntent().getExtras();

        fileName = bundle.getString("fileName");
        fileSize = bundle.getInt("fileSize");
        Button backBtn=(Button) findViewById(R.id.nav_bar_left_btn);
		backBtn.setText(LanguageUtil.translate("Back"));
		backBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popViewController(true);
			}
		});
        pauseBtn = (ToggleButton) findViewById(R.id.resume_pause_btn);
        pauseBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked means paused: stop native playback and audio and empty the queue.
                // Unchecked restarts the file at progress, the last position reported.
                if (isChecked)
                {
                    NativeCaller.StopPlayRecord(IPCMainActivity.userid, fileName);
                    audioPlayer.AudioPlayStop();
                    audioBuffer.ClearAll();
                }
                else
                {
                    NativeCaller.startPlayRecord(IPCMainActivity.userid, fileName, progress);
                    audioPlayer.AudioPlayStart();
                }
            }
        });
        seekBar = (MySeekBar) findViewById(R.id.seekBar);
        seekBar.setMax(fileSize);
        // The buffer and player are created before playback starts, so chunks added in
        // callBackAudioData have a queue. The render target is set before starting for the same
        // reason.
        audioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(audioBuffer);
        NativeCaller.setRecordRender(IPCMainActivity.userid, myRender);
        NativeCaller.startPlayRecord(IPCMainActivity.userid, fileName, 0);
        audioPlayer.AudioPlayStart();
    }
	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so events that arrive while the screen is
		// hidden are not received.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Only the DEVICESTATUS and RECORDPLAYPOS names are handled; any other event is ignored.
	 */
	public void onEvent(EventMessage event) {
		if (event.name.equals("DEVICESTATUS")) {
			int type = (Integer) event.object;
				// Type 11 opens a wait dialog the user cannot cancel, unless one is already open.
				// Only type 100 closes it.
				if (type == 11) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog == null) {
							progressDialog = ProgressDialog.show(
									RecordPlayActivity.this, null, LanguageUtil.translate("Please wait"),
									true, false);
						}
					}
				});
			}else if (type == 100) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				});
			}
		}else if(event.name.equals("RECORDPLAYPOS")){
	        progress = (Integer)event.object;
	        runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	                seekBar.setProgress(progress);
	            }
	        });
	        // Playback ends when it is within 8000 units of the end. For example, with fileSize
	        // 100000, a position of 92000 stops it and rewinds to 0.
	        if (progress + 8000 >= fileSize)
	        {
	            NativeCaller.StopPlayRecord(IPCMainActivity.userid, fileName);
	            audioBuffer.ClearAll();
	            audioPlayer.AudioPlayStop();
	            progress = 0;
	            runOnUiThread(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	                    seekBar.setProgress(progress);
	                    // Checking the toggle shows the paused state. Since this changes its
	                    // state, it also runs the pause branch of its listener.
	                    pauseBtn.setChecked(true);
	                }
	            });
	        }
		}
		
	}
    @Override
    public void callBackAudioData(long nUserID, byte[] pcm, int size)
    {
        // Each PCM chunk is wrapped with a header holding its length and a fixed start code, then
        // queued for AudioPlayer.
        CustomBufferHead head = new CustomBufferHead();
        CustomBufferData data = new CustomBufferData();
        head.length = size;
        head.startcode = 0x00FF00FF;
        data.head = head;
        data.data = pcm;
        audioBuffer.addData(data);
    }

    /**
     * Same handling as the RECORDPLAYPOS event: update the seek bar on the UI thread, and near the
     * end stop, rewind to 0 and show the paused state.
     */
    @Override
    public void callBack_RecordPlayPos(long userid, int pos)
    {
        progress = pos;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                seekBar.setProgress(progress);
            }
        });
        if (progress + 8000 >= fileSize)
        {
            NativeCaller.StopPlayRecord(IPCMainActivity.userid, fileName);
            audioBuffer.ClearAll();
            audioPlayer.AudioPlayStop();
            progress = 0;
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    seekBar.setProgress(progress);
                    pauseBtn.setChecked(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_record_play, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
