/*
 * Shows video entries from a list of PhotoModel in a grid of square cells a third of the screen
 * wide, each with a thumbnail and the entry's title. getView keeps both child views in a
 * VideoViewHolder stored as the row tag. It loads the thumbnail from getThumId() through the
 * shared Universal Image Loader instance and falls back to a fixed drawable when there is no id.
 */
package app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.iptv.mpt.mm.R;

import java.util.ArrayList;

import app.data.PhotoModel;

/**
 * 推送接口视频列表
 */
public class PushVideoAdapter extends BaseAdapter {

	private int screenWidth = 0;
	private com.nostra13.universalimageloader.core.DisplayImageOptions options = null;
	private ArrayList<PhotoModel> listData = null;
	private Context mContext = null;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = null;
	private BitmapFactory.Options opts = null;
	private final ContentResolver resolver;

	public PushVideoAdapter(Context context, ArrayList<PhotoModel> data) {
		screenWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		this.listData = data;
		this.mContext = context;
		// Thumbnails use one drawable for loading, empty-URI and failed loads. They are cached in
		// memory but not on disk and decode as ARGB_8888.
		options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.push_bg_video).showImageForEmptyUri(R.drawable.push_bg_video)
				.showImageOnFail(R.drawable.push_bg_video).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true)
				.bitmapConfig(android.graphics.Bitmap.Config.ARGB_8888).build();

		opts = new BitmapFactory.Options();
		opts.inDither = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		resolver = mContext.getContentResolver();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_push_gridview_video_item, null);
			// Square cells of screenWidth / 3, so a 1440 px wide display gives 480 x 480 cells.
			convertView.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3));
			ImageView img = convertView.findViewById(R.id.imageViewGridViewPhoto);
			TextView textView = convertView.findViewById(R.id.textViewVideoTitle);
			holder = new VideoViewHolder(img, textView);
			convertView.setTag(holder);
		}
		// The holder is read back from the tag for both new and recycled views, so one path binds
		// every row.
		holder = (VideoViewHolder) convertView.getTag();

		ImageView img = holder.viewThumb;
		holder.textTitle.setText(listData.get(position).getTitle());
		final PhotoModel photo = listData.get(position);
		String thumId = photo.getThumId();
		// A null id sets the placeholder directly. A non-null id is loaded only once the
		// ImageLoader is initialised; otherwise a recycled cell keeps its earlier image.
		if (thumId != null) {
			Log.d("mira", thumId);
			if (imageLoader != null && imageLoader.isInited()) {
				imageLoader.displayImage(thumId, img, options);
			}
		} else {
			img.setImageResource(R.drawable.push_bg_video);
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

	/**
	 * A non-static holder for the thumbnail and title views of one cell.
	 */
	public class VideoViewHolder {
		public ImageView viewThumb;
		public TextView textTitle;

		public VideoViewHolder(ImageView viewThumb, TextView textTitle) {
			this.viewThumb = viewThumb;
			this.textTitle = textTitle;
		}
	}

}
