/*
 * Lists the titles of PhotoModel entries as plain single-TextView rows, one row per entry in
 * listData.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.iptv.mpt.mm.R;

import java.util.ArrayList;

import app.data.PhotoModel;

/**
 * 推送接口音频列表
 */
public class PushMusicAdapter extends BaseAdapter {

	private ArrayList<PhotoModel> listData = null;
	private Context mContext = null;

	public PushMusicAdapter(Context context, ArrayList<PhotoModel> data) {
		this.listData = data;
		this.mContext = context;

	}

	@Override
	public int getCount() {
		// listData must be non-null; the count is read from it without a check.
		return listData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated without a parent, so it is given explicit AbsListView params:
			// full width and a fixed height of 195 pixels.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_push_music_item, null);
			TextView text = convertView.findViewById(R.id.txtPushMusicItem);
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 195));
			// The tag holds the TextView itself rather than a holder object, and every bind, new
			// or recycled, casts it back.
			convertView.setTag(text);
		}
		TextView tv = (TextView) convertView.getTag();
		final PhotoModel photo = listData.get(position);
		tv.setText(photo.getTitle());
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
