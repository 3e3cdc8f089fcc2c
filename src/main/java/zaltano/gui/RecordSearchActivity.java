package zaltano.gui;

import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;

import hsl.p2pipcam.activity.BridgeService;
import hsl.p2pipcam.activity.SettingsListener;
import hsl.p2pipcam.nativecaller.NativeCaller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zaltano.util.RecordFile;
import zaltano.util.RecordFileAdapter;

/**
 * Lists the record files of the old camera open in IPCMainActivity (IPCMainActivity.userid),
 * newest first, and plays one in RecordPlayActivity on tap. It takes BridgeService's settings slot
 * to receive the list, one recordFileList call per file; IPCMainActivity takes the slot back in
 * onActivityResult when this screen, opened for a result, leaves.
 */
public class RecordSearchActivity extends BaseActivity implements SettingsListener {

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	List<RecordFile> fileList = new ArrayList<RecordFile>();
	RecordFileAdapter recordFileAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_search);
		BridgeService.setSettingsListener(this);

		Button backBtn = (Button) findViewById(R.id.nav_bar_left_btn);
		backBtn.setText(LanguageUtil.translate("Back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popViewController(true);
			}
		});
		((TextView) findViewById(R.id.nav_bar_name_text)).setText(LanguageUtil.translate("MAGICTRL"));
		// Old cameras list every file; there is no date filter.
		findViewById(R.id.nav_bar_right_btn).setVisibility(View.GONE);

		recordFileAdapter = new RecordFileAdapter(this, android.R.layout.simple_list_item_1, fileList);
		ListView listView = (ListView) findViewById(R.id.pull_refresh_list);
		listView.setAdapter(recordFileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RecordFile file = fileList.get(position);
				Bundle extras = new Bundle();
				extras.putString("fileName", file.getName());
				// Sizes and play positions are both in bytes.
				extras.putInt("fileSize", file.getSize());
				pushViewController(RecordPlayActivity.class, extras, true);
			}
		});
		NativeCaller.GetRecordFileList(IPCMainActivity.userid);
	}

	/**
	 * One call per file; a count of 0 means the card holds none.
	 */
	@Override
	public void recordFileList(long userid, int count, String fileName, String date, int size) {
		if (userid != IPCMainActivity.userid || count <= 0) {
			return;
		}
		final RecordFile file = new RecordFile(fileName, date, size);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fileList.add(file);
				// Newest first; a date that does not parse leaves the pair in place.
				Collections.sort(fileList, new Comparator<RecordFile>() {
					@Override
					public int compare(RecordFile lhs, RecordFile rhs) {
						try {
							return sdf.parse(rhs.getStartTimeString()).compareTo(sdf.parse(lhs.getStartTimeString()));
						} catch (ParseException e) {
							return 0;
						}
					}
				});
				recordFileAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void callBack_getParam(long userid, long type, String param) {
	}

	@Override
	public void callBack_setParam(long userid, long type, int result) {
	}
}
