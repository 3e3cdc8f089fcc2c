/*
 * Shows a QR code image passed in by the caller, together with a name and the current time, and
 * lets the user save the whole card as an image. onCreate fills the fixed labels. Only when the
 * intent has extras does it load the bitmap and name and wire up the back and save buttons. Saving
 * captures the layout as a bitmap with LayoutBitmapUtil and writes it with QrImageSaver, but only
 * when the extras carry a non-empty pwd value; otherwise a notice is shown.
 */
package zaltano.gui;

import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dinsafer.smartalarm.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import zaltano.util.LayoutBitmapUtil;
import zaltano.util.QrImageSaver;

public class ReadCurrentPwdActivity extends BaseActivity {
	private ImageView showImgObj;
	private Bundle myReadBundle;
	private Bitmap mBitmap;
	private Button backBtn, saveBtn;
	private TextView titletvObj, ipcnametvObj,  datetvObj, companyNametvObj,nameTitletvObj,dateTitletvObj,cameraNametvObj;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_read_current_pwd);
		initView();
		// initView must run first, since these calls use the views it looks up.
		companyNametvObj.setText(LanguageUtil.translate("DinSafe™"));
		cameraNametvObj.setText(LanguageUtil.translate("IP Camera"));
		nameTitletvObj.setText(LanguageUtil.translate("QR Name")+":");
		dateTitletvObj.setText(LanguageUtil.translate("QR Update Time")+":");
		titletvObj.setText(LanguageUtil.translate("QR Code"));
		
		myReadBundle = getIntent().getExtras();
		// Without extras, the back and save buttons get no click listeners and the image stays
		// empty.
		if (null != myReadBundle) {
			Log.i("123", "begin work ~");
			mBitmap = myReadBundle.getParcelable("bitmap");
			showImgObj.setImageBitmap(mBitmap);
			ipcnametvObj.setText(myReadBundle.getString("name"));
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time shown is when the screen opens, not a time taken from the extras.
			datetvObj.setText(sdf.format(new Date()));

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
				public void onClick(View v) {
					// The pwd value only decides whether saving is allowed; it is not displayed or
					// written here.
					if ((myReadBundle.getString("pwd") != null)
							&& !myReadBundle.getString("pwd").equals("")) {
						saveQRcodeImage();
						AlertDialog alert=new AlertDialog.Builder(ReadCurrentPwdActivity.this)
								.setMessage(LanguageUtil.translate("Saving QR code successed."))
								.setPositiveButton(
										LanguageUtil.translate("Yes"),null).show();
						 // The message view exists only after show(), so it is centered
						 // afterwards.
						 TextView messageText = (TextView)alert.findViewById(android.R.id.message);
						 messageText.setGravity(Gravity.CENTER);
					} else {
						AlertDialog alert=new AlertDialog.Builder(ReadCurrentPwdActivity.this)
						.setMessage(LanguageUtil.translate("no password!"))
						.setNegativeButton(LanguageUtil.translate("Yes"), null).show();
						 TextView messageText = (TextView)alert.findViewById(android.R.id.message);
						 messageText.setGravity(Gravity.CENTER);
					}

				}
			});
		}

	}

	/**
	 * Captures the layout holding the QR image and its labels, so the saved picture matches the
	 * card on screen. Returns whatever saveBitmap returns.
	 */
	public String saveQRcodeImage() {
		LinearLayout myReadCurrentPwdLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_id);

		Bitmap viewBitmap = LayoutBitmapUtil.captureView(myReadCurrentPwdLinearLayout);

		QrImageSaver mQrImageSaver = new QrImageSaver(this);

		return mQrImageSaver.saveBitmap(viewBitmap);
	}

	/**
	 * Looks up every view that onCreate uses. It is called before any of them is touched.
	 */
	private void initView() {
		backBtn = (Button) findViewById(R.id.nav_bar_left_btn);
		saveBtn = (Button) findViewById(R.id.nav_bar_right_btn);
		titletvObj = (TextView) findViewById(R.id.nav_bar_name_text);
		companyNametvObj=(TextView) findViewById(R.id.company_name_id);
		cameraNametvObj=(TextView) findViewById(R.id.camera_Name_id);
		nameTitletvObj=(TextView) findViewById(R.id.name_id);
		dateTitletvObj=(TextView) findViewById(R.id.date_id);
		ipcnametvObj = (TextView) findViewById(R.id.show_name_id);
		datetvObj = (TextView) findViewById(R.id.show_date_id);
		showImgObj = (ImageView) findViewById(R.id.show_pwdQRcode_img);
	}

}
