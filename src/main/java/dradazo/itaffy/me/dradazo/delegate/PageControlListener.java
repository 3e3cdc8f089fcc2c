/*
 * Callbacks for a paging control: a click, previous and next events, and data sources for each
 * page's view, a text map and the page count.
 */
package dradazo.itaffy.me.dradazo.delegate;

import android.view.View;

import java.util.Map;

public interface PageControlListener {
	public void onPageContrlClickEvent(View v);
	public void onPrePageEvent();
	public void onNextPageEvent();
	public View pageViewDS(int page);
	public Map<String,String> viewTextDS();
	public int maxPagesDS();
}
