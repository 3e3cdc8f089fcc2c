package zaltano.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists record files by their start time, in a layout whose root is a TextView.
 */
public class RecordFileAdapter extends ArrayAdapter<RecordFile> {

	public RecordFileAdapter(Context context, int resource, List<RecordFile> files) {
		super(context, resource, files);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getStartTimeString());
		return view;
	}
}
