/*
 * Adapts a PageDataSource to Android's BaseAdapter so a list view can draw its rows. Every adapter
 * call is forwarded to the delegate. While the delegate is null, the adapter reports zero rows, a
 * null item, id 0 and a null view. The stored activity is never read here.
 */
package dradazo.itaffy.me.dradazo.adapter;

import dradazo.itaffy.me.dradazo.delegate.PageDataSource;
import dradazo.itaffy.me.dradazo.gui.BaseActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class StepListAdapter extends BaseAdapter {
	
	public PageDataSource delegate;
	public BaseActivity activity;
	
	public StepListAdapter(BaseActivity activity, PageDataSource delegate) {
		super();
		
		this.activity = activity;
		this.delegate = delegate;
	}

	@Override
	public int getCount() {
		return this.delegate != null ? this.delegate.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return this.delegate != null ? this.delegate.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return this.delegate != null ? this.delegate.getItemId(position) : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		return this.delegate != null ? this.delegate.getView(position) : null;
	}

}
