/*
 * Builds the rows of the app-settings list. The rows are section headers, a language entry,
 * web-page entries for about, help and feedback that appear only when their link is non-empty, a
 * privacy entry, and separators. Each row is a map whose "view" picks a layout and whose "action",
 * when present, matches the name of one of the no-argument methods below. Those methods open a web
 * page through AppUtils or start language loading. resetData refills the datas list and then calls
 * resetListViewLayout so the list shows the new rows.
 */
package dradazo.itaffy.me.dradazo.gui;

import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppUtils;
import dradazo.itaffy.me.dradazo.util.LanguageUtil;

import android.util.Log;

import app.language.LanguageManager;

import com.dinsafer.smartalarm.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

public class RightSettingActivity extends BaseListActivity {
	
	@Override
	public void onPrePageEvent() {
		dismissViewController(true);
	}
	
	@Override
	public void resetData() {
		//初始化
		dbf.singleBut.setText(LanguageUtil.translate("MAGICTRL"));
		dbf.preBut.setText(LanguageUtil.translate("Back"));
		
		// Reuses the list when it already exists, so repeated calls rebuild the rows instead of
		// appending to the previous ones.
		if (datas == null) {
			datas = Lists.newArrayList();
		} else {
			datas.clear();
		}

		Map<String, Object> item;
		// Each separator map is created once and the same instance is added at several positions,
		// so changing one changes every separator of that kind.
		Map<String, Object> itemLine = Maps.newHashMap();
		
		itemLine.put("view", R.layout.under_line);
		
		item = Maps.newHashMap();
		item.put("view", R.layout.left_margin_under_line);
		Map<String, Object> itemUnderline = item;
		
		//应用相关设置
		{
			item = Maps.newHashMap();
			item.put("text", LanguageUtil.translate("App Setting"));
			item.put("view", R.layout.textview_cell);
			datas.add(item);
			datas.add(itemLine); // 分隔线
		}
		
		//国家语言设置
		{
			item = Maps.newHashMap();
			item.put("text", LanguageUtil.translate("Language Setting"));
			item.put("icon", R.drawable.icon_cell_country);
			item.put("view", R.layout.arrow_cell);
			item.put("action", "setLanguage");
			datas.add(item);
			datas.add(itemLine); // 分隔线
		}
		
		//Infomation
		{
			item = Maps.newHashMap();
			item.put("text", LanguageUtil.translate("Infomation"));
			item.put("view", R.layout.textview_cell);
			datas.add(item);
			datas.add(itemLine); // 分隔线
		}
		
		//About us
		if(!"".equals(AppLinks.INSTANCE.aboutUrl)){
			item = Maps.newHashMap();
			item.put("text", LanguageUtil.translate("About Us"));
			item.put("view", R.layout.arrow_cell);
			item.put("action", "about");
			datas.add(item);
			datas.add(itemUnderline); // 分隔线
		}
		//Help
		if(!"".equals(AppLinks.INSTANCE.helpUrl)){
			item = Maps.newHashMap();
			item.put("text", LanguageUtil.translate("Help"));
			item.put("view", R.layout.arrow_cell);
			item.put("action", "help");
			datas.add(item);
			datas.add(itemUnderline); // 分隔线
		}
		//Feedback
		if(!"".equals(AppLinks.INSTANCE.feedbackUrl)){
			item = Maps.newHashMap();
			item.put("text", LanguageUtil.translate("Feedback"));
			item.put("view", R.layout.arrow_cell);
			item.put("action", "feedback");
			datas.add(item);
		}
		datas.add(itemUnderline); // 分隔线
		//Privacy Policy
		{
			item = Maps.newHashMap();
			item.put("text", LanguageUtil.translate("Privacy policy"));
			item.put("view", R.layout.arrow_cell);
			item.put("action", "privacyPolicy");
			datas.add(item);
			datas.add(itemLine); // 分隔线
		}
		
		//空白
		{
			// A final header-style row with no text, used as blank space at the end of the list.
			item = Maps.newHashMap();
			item.put("view", R.layout.textview_cell);
			datas.add(item);
		}
		
		resetListViewLayout();
	}
	public void about(){
		AppUtils.openWebPage(this,AppLinks.INSTANCE.aboutUrl,LanguageUtil.translate("About Us"));
	}
	public void help(){
		AppUtils.openWebPage(this,AppLinks.INSTANCE.helpUrl,LanguageUtil.translate("Help"));
	}
	public void feedback(){
		AppUtils.openWebPage(this,AppLinks.INSTANCE.feedbackUrl,LanguageUtil.translate("Feedback"));
	}


	public void setLanguage() {
		// Logs the start time in milliseconds at error level, then has LanguageManager, built with
		// the app key and secret, load the languages.
		Log.e("setLanguage",
			String.format(">>begin\t>>>>>>>> %d", System.currentTimeMillis()));
		LanguageManager helper = LanguageManager.getInstance(RightSettingActivity.this, AppConstants.APP_KEY, AppConstants.APP_SECRET);
		helper.loadLanguages(true,true);
	}
	public void privacyPolicy(){
		AppUtils.openWebPage(this,AppLinks.INSTANCE.privacyUrl,LanguageUtil.translate("Privacy policy"));
	}
}
