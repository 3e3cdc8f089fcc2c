/*
 * Shows a tip bubble whose text is rendered from an HTML string and placed vertically near a given
 * screen y. showTips creates a separate AlertDialog, positions its window and shows it. Only then
 * does it inflate alert_tips into contentView, which replaces the window's content; tapping the
 * text or the background dismisses the bubble. getDrawable supplies images for HTML content by
 * loading them through AppUtils.
 */
package dradazo.itaffy.me.dradazo.gui;

import dradazo.itaffy.me.dradazo.util.AppUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dinsafer.smartalarm.R;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class TipsAlert extends Dialog implements Html.ImageGetter {
	public LinearLayout contentView;

	public TipsAlert(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_tips);
	}

	public void showTips(int locationY, String descriptionStr) {
		final AlertDialog dlg = new AlertDialog.Builder(getContext()).create();
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setCancelable(true);
		setCancelable(true);
		Window w = dlg.getWindow();
		try {
			// A locationY of 0 keeps the dialog's default placement.
			if (locationY != 0) {

				WindowManager.LayoutParams lp = w.getAttributes();
				lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				// With top gravity, y is measured from the top, so locationY 400 and a height of
				// 120 give y 280 and put the bottom edge at locationY.
				lp.y = locationY - lp.height;
				w.setAttributes(lp);
			}
			dlg.show();
		} catch (RuntimeException e) {
			Log.e("exp", e.toString());
		}

		// The window content is replaced after show(), so this inflated layout is what the user
		// sees.
		contentView =
				(LinearLayout) LayoutInflater.from(getContext()).inflate(
						R.layout.alert_tips, null);
		HtmlTextView descriptView =
				(HtmlTextView) contentView.findViewById(R.id.tips_txt_description);

		descriptView.setHtmlFromString(descriptionStr, true);

		descriptView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		w.setContentView(contentView);

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

	}

	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable = AppUtils.loadDrawable(source);
		// Bounds are set to the image's intrinsic size so it is drawn at its natural dimensions.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
}
