/*
 * Lists the recordings stored on a camera for a chosen time window and opens one for playback. The
 * static mIpcData must hold the camera before the screen starts, because onCreate registers this
 * activity as its IO listener, sets the window to today and sends a list request at once. Replies
 * arrive in receiveIOCtrlData, which decodes each file record and then appends, sorts newest first
 * and refreshes the list on the UI thread. The date filter button replaces the window, empties the
 * list and sends a new request. Tapping a row starts HDRecordPlayActivity with that file's times
 * and the camera login.
 */
package zaltano.gui;

import dradazo.itaffy.me.dradazo.player.CameraInfo;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;
import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.content.VelreViaDefines.HI_P2P_FILE_INFO;
import com.velrevia.content.VelreViaDefines.HI_P2P_S_PB_LIST_REQ;
import com.velrevia.control.HiCamera;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import zaltano.util.RecordFile;
import zaltano.util.RecordFileAdapter;

public class HDRecordSearchActivity extends BaseActivity implements
		ICameraIOSessionCallback {

	/**
	 * Static and set by whoever starts this screen. onDestroy sets it to null, so it must be
	 * assigned again before each launch, or onCreate fails on first use.
	 */
	public static CameraInfo mIpcData;
	/**
	 * sort parses each row's start-time string with this pattern, so the list order depends on
	 * those strings matching it.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Bounds of the search window that getReplayFiles sends as milliseconds. The filter dialog
	 * replaces these objects rather than changing them.
	 */
	Calendar beginCalendar;
	Calendar endCalendar;
	/**
	 * Rows behind recordFileAdapter. They are changed only on the UI thread, and each change is
	 * followed by notifyDataSetChanged.
	 */
	List<RecordFile> fileList;
	ListView listView;
	RecordFileAdapter recordFileAdapter;
	/**
	 * Decoded records from every reply. The list is synchronized because receiveIOCtrlData adds to
	 * it from the camera callback.
	 */
	private List<HI_P2P_FILE_INFO> file_list = Collections
			.synchronizedList(new ArrayList<HI_P2P_FILE_INFO>());
    private TextView nav_bar_name_textObj;

	/**
	 * The order matters: the dialog's which index, 0 to 3, picks the branch in the filter handler.
	 */
	String[] dateItems = { LanguageUtil.translate("today"),
			LanguageUtil.translate("3 days"), LanguageUtil.translate("a week"),
			LanguageUtil.translate("long long ago") };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_search);
		// Registered before the first request at the end of onCreate so the reply reaches
		// receiveIOCtrlData. onDestroy unregisters it.
		mIpcData.getCamera().registerIOSessionListener(this);
		
		Button backBtn=(Button) findViewById(R.id.nav_bar_left_btn);
		backBtn.setText(LanguageUtil.translate("Back"));
		backBtn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popViewController(true);
			}
		});
		nav_bar_name_textObj=(TextView) findViewById(R.id.nav_bar_name_text);
		nav_bar_name_textObj.setText(LanguageUtil.translate("MAGICTRL"));
		
		//设置过滤日期按钮
		Button dateBtn=(Button) findViewById(R.id.nav_bar_right_btn);
		dateBtn.setText(LanguageUtil.translate("DateFilter"));
		
		
	

		dateBtn.setOnClickListener(new View.OnClickListener() {// 根据日期将录像文件滤掉一些

					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								HDRecordSearchActivity.this);
						builder.setTitle(LanguageUtil.translate("Record time"));
						builder.setItems(dateItems,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Index 0 rebuilds today's window the same way onCreate
										// does. Indexes 1 and 2 move only the start back from now,
										// by 2 or 6 days, and keep the current end. Index 3 runs
										// from a fixed start date up to now.
										Date date = new Date();
										if (which == 0) {
											Calendar cal = Calendar
													.getInstance();
											cal.set(Calendar.HOUR_OF_DAY, 0);
											cal.set(Calendar.SECOND, 0);
											cal.set(Calendar.MINUTE, 0);
											cal.set(Calendar.MILLISECOND, 0);
											beginCalendar = cal;
											Calendar cal2 = Calendar
													.getInstance();
											cal2.set(Calendar.HOUR_OF_DAY, 24);
											cal2.set(Calendar.SECOND, 0);
											cal2.set(Calendar.MINUTE, 0);
											cal2.set(Calendar.MILLISECOND, 0);
											endCalendar = cal2;
										} else if (which == 1) {
											Calendar calendar = new GregorianCalendar();
											calendar.setTime(date);
											calendar.add(Calendar.DAY_OF_MONTH,
													-2);
											beginCalendar = calendar;
										} else if (which == 2) {
											Calendar calendar = new GregorianCalendar();
											calendar.setTime(date);
											calendar.add(Calendar.DAY_OF_MONTH,
													-6);
											beginCalendar = calendar;
										} else if (which == 3) {
											endCalendar = Calendar
													.getInstance();
											Calendar calendar = new GregorianCalendar();
											calendar.setTime(date);
											// If parsing fails, the start keeps the previous
											// window's value while the end has already moved to
											// now.
											try {
												calendar.setTime(sdf
														.parse("2015-1-1 0:0:0"));
												beginCalendar = calendar;
											} catch (ParseException e) {
												e.printStackTrace();
											}
										}
										// Old rows are dropped before the new request, so the list
										// shows only replies for the new window.
										fileList.clear();
										HDRecordSearchActivity.this
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														recordFileAdapter
																.notifyDataSetChanged();
													}
												});
										getReplayFiles();
									}
								});
						builder.setNegativeButton(LanguageUtil.translate("Cancel"), null);
						AlertDialog dialog=builder.show();
						// The Cancel button's text is enlarged to 22dp after show(), since the
						// button exists only once the dialog is shown.
						dialog.getButton(AlertDialog.BUTTON2).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
					}
				});

		fileList = new ArrayList<RecordFile>();
		recordFileAdapter = new RecordFileAdapter(this,
				android.R.layout.simple_list_item_1, fileList);
		listView = ((ListView) findViewById(R.id.pull_refresh_list));
		listView.setAdapter(recordFileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Each RecordFile carries the decoded record that receiveIOCtrlData attached to
				// it.
				HI_P2P_FILE_INFO file_info = fileList.get(position)
						.getFileInfo();
				Bundle extras = new Bundle();
				extras.putString("pid", mIpcData.getCamera().getUid());
				extras.putString("user", mIpcData.getCamera().getUsername());
				extras.putString("password",
						mIpcData.getCamera().getPassword());

				// The start time is passed twice: as raw bytes from parseContent and, below, as
				// milliseconds.
				extras.putByteArray("st", file_info.sStartTime.parseContent());

				long startTimeLong = file_info.sStartTime.getTimeInMillis();
				long endTimeLong = file_info.sEndTime.getTimeInMillis();

				extras.putLong("pb_time", startTimeLong - endTimeLong);
				extras.putLong("start_time", startTimeLong);
				extras.putLong("end_time", endTimeLong);
				Intent intent = new Intent(HDRecordSearchActivity.this,
						HDRecordPlayActivity.class);
				intent.putExtras(extras);
				HDRecordSearchActivity.this.startActivity(intent);
			}
		});

		// The default window is today. The start is 00:00:00.000 today, and setting hour 24 on the
		// end rolls a lenient Calendar over to 00:00 the next day, so a file starting at 23:59
		// today is inside the window.
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		beginCalendar = cal;
		Calendar cal2 = Calendar.getInstance();
		cal2.set(Calendar.HOUR_OF_DAY, 24);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.MILLISECOND, 0);
		endCalendar = cal2;
		
		// First request; the list fills asynchronously as replies arrive.
		getReplayFiles();
	}

	/**
	 * Requests the file list between beginCalendar and endCalendar. Both must already be set, and
	 * the other arguments are fixed at 0.
	 */
	private void getReplayFiles() {
		// 8193: record list query, answered in receiveIOCtrlData
		mIpcData.getCamera().sendIOCtrl(
				8193,
				HI_P2P_S_PB_LIST_REQ.parseContent(0,
						beginCalendar.getTimeInMillis(),
						endCalendar.getTimeInMillis(), (byte) 0));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered so replies no longer reach this activity; mIpcData is then cleared.
		mIpcData.getCamera().unregisterIOSessionListener(this);
		mIpcData = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_record_search, menu);
		return true;
	}

	/**
	 * The settings item is consumed with no action; any other item goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void receiveIOCtrlData(HiCamera hiCamera, int type, byte[] data,
			int state) {
		// Only successful replies (state 0) of type 8193 from this screen's camera are handled;
		// everything else is ignored.
		if (hiCamera == mIpcData.getCamera()) {
			if (state == 0) {
				if (type == 8193) {

					// As read here, byte 9 holds the record count and records start at byte 12, so
					// a reply shorter than 12 bytes carries no records.
					if (data.length < 12) {
						return;
					}
					byte command = data[8];
					// The count is read as a signed byte, so a count byte above 127 becomes
					// negative and no records are read.
					int count = data[9];
					if (count > 0) {
						// Collected here, added to the shown list on the UI thread, as a ListView needs.
						final List<RecordFile> received = new ArrayList<RecordFile>();
						for (int i = 0; i < count; i++) {
							int pos = 12;
							int size = HI_P2P_FILE_INFO.sizeof();
							byte[] entry = new byte[24];

							// Record i starts at 12 + sizeof() * i, and 24 bytes are copied from
							// there. For a record size s, the third record (i = 2) starts at 12 +
							// 2s. The loop stops at the first record that would run past the reply
							// and keeps those before it.
							int offset = size * i + pos;
							if (offset < 0 || offset + entry.length > data.length) {
								break;
							}

							System.arraycopy(data, offset, entry, 0, 24);

							HI_P2P_FILE_INFO file_info = new HI_P2P_FILE_INFO(
									entry);
							file_list.add(file_info);

							RecordFile file = new RecordFile("recodeFile"
									+ file_info.sStartTime.toString() + size,
									file_info.sStartTime.toString(), size);
							file.setFileInfo(file_info);
							received.add(file);
						}
						HDRecordSearchActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								fileList.addAll(received);
								sort();
								recordFileAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Orders fileList newest first by parsing both start strings with sdf and comparing the right
	 * one against the left. A pair where either string fails to parse compares as equal.
	 */
	private void sort() {
		Collections.sort(fileList, new Comparator<RecordFile>() {
			@Override
			public int compare(RecordFile lhs, RecordFile rhs) {
				int result = 0;
				try {
					Date date1 = sdf.parse(lhs.getStartTimeString());
					Date date2 = sdf.parse(rhs.getStartTimeString());
					result = date2.compareTo(date1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return result;
			}
		});
	}

	/**
	 * Session state changes are not handled on this screen.
	 */
	@Override
	public void receiveSessionState(HiCamera hiCamera, int state) {
	}
}
