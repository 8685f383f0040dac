/*
 * Feeds a list view with offline package rows held as Object[] items in insertion order. getView
 * fills three text views per row (name, path, formatted date) and darkens the row at
 * currentPosition. Rows are built by UpdateManager.loaderHelper, and their text views are cached
 * in the row's tag, so recycled rows skip that work. addItem and clearAll do not notify the list,
 * so callers must refresh it themselves; setCurrentPosition does notify.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.update.ui.FileViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import update.UpdateManager;

/**
 * Rows of the offline package list: each item is {name, path, Date}. Rows come from the update
 * view factory.
 */
public class PackageListAdapter extends BaseAdapter {
	private final Context context;
	private final List<Object[]> items = new ArrayList<Object[]>();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	/**
	 * -1 matches no position, so no row is highlighted until setCurrentPosition is called.
	 */
	private int currentPosition = -1;

	public PackageListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(Object[] item) {
		items.add(item);
	}

	public void clearAll() {
		items.clear();
	}

	public void setCurrentPosition(int position) {
		this.currentPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TextView[] views;
		if (row == null) {
			FileViewHolder holder = UpdateManager.loaderHelper.createOfflineItemListView();
			row = holder.getLayoutInflaterView();
			views = new TextView[] { holder.getFileNameView(), holder.getFilePathView(), holder.getDateView() };
			row.setTag(views);
		} else {
			// A recycled row always carries the TextView[] stored when it was created, in the
			// order name, path, date.
			views = (TextView[]) row.getTag();
		}
		Object[] item = items.get(position);
		views[0].setText(String.valueOf(item[0]));
		views[1].setText(String.valueOf(item[1]));
		// An item with fewer than three elements, or a non-Date third element, shows an empty date
		// instead of failing.
		views[2].setText(item.length > 2 && item[2] instanceof Date ? dateFormat.format((Date) item[2]) : "");
		row.setBackgroundColor(position == currentPosition ? Color.DKGRAY : Color.TRANSPARENT);
		return row;
	}
}
