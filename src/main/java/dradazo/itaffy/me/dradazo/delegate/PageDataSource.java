/*
 * The row count, items, ids and ready-built row views that StepListAdapter forwards to a list.
 */
package dradazo.itaffy.me.dradazo.delegate;

import android.view.View;

public interface PageDataSource {
	public int getCount();
	
	public Object getItem(int position);
	
	public long getItemId(int position);
	
	public View getView(int position);
}
