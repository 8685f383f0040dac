/*
 * Shows PhotoModel images in a grid of square cells a third of the screen wide, loading each from
 * photo.getData() through the shared Universal Image Loader instance. One cell can be marked
 * selected. setSelectView repaints the old and new cell views directly, and getView repaints by
 * selectPosition so the highlight follows recycled views.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.iptv.mpt.mm.R;

import java.util.ArrayList;

import app.data.PhotoModel;

/**
 * 推送接口图片列表
 */
public class PushPhotoAdapter extends BaseAdapter {

	private int screenWidth = 0;
	private com.nostra13.universalimageloader.core.DisplayImageOptions options = null;
	private ArrayList<PhotoModel> listData = null;
	private Context mContext = null;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = null;
	private int selectPosition = -1;
	private View selectView = null;

	public PushPhotoAdapter(Context context, ArrayList<PhotoModel> data) {
		screenWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		this.listData = data;
		this.mContext = context;

		// The same placeholder drawable covers loading, empty-URI and failed loads. Nothing is
		// cached in memory or on disk, and bitmaps decode as RGB_565.
		options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.push_bg_music).showImageForEmptyUri(R.drawable.push_bg_music)
				.showImageOnFail(R.drawable.push_bg_music).cacheInMemory(false).cacheOnDisk(false)
				.considerExifParams(true).bitmapConfig(android.graphics.Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_push_gridview_item, null);
			// Square cells of screenWidth / 3: on a 1080 px wide display each cell is 360 x 360.
			convertView.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));
			ImageView img = convertView.findViewById(R.id.imageViewGridViewPhoto);
			convertView.setTag(img);
		}

		// Every bind sets the background, because a recycled view may still carry the selected
		// colour from another position; the view now showing selectPosition becomes selectView.
		if (position == selectPosition) {
			convertView.setBackgroundResource(R.color.push_pic_select_bg);
			selectView = convertView;
		} else {
			convertView.setBackgroundResource(R.color.list_bg);
		}

		ImageView img = (ImageView) convertView.getTag();
		final PhotoModel photo = listData.get(position);
		// Images load only once the ImageLoader is initialised; otherwise the cell keeps whatever
		// image it already had.
		if (imageLoader != null && imageLoader.isInited()) {
			imageLoader.displayImage(photo.getData(), img, options);
		}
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

	public void setSelectView(int position, View view) {
		// The caller passes the tapped cell's view; the previous selectView is reset to the list
		// colour before the new one is painted.
		if (selectView != null) {
			selectView.setBackgroundResource(R.color.list_bg);
		}

		view.setBackgroundResource(R.color.push_pic_select_bg);
		selectView = view;
		selectPosition = position;
	}

}
