/*
 * Fills a grid with one square cell per GroupInfo, showing the group's name and an image loaded
 * through Universal Image Loader. Cell size comes from the screen width so three cells fit across
 * a row, and cells are reused through a holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;

import com.iptv.mpt.mm.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class VodGridAdapter extends BaseListAdapter{
	private final Context context;
	private final List<GroupInfo> groups;
	private int screenWidth = 0;
	private ImageLoader imageLoader = null;
	private DisplayImageOptions displayOptions = null;

	public VodGridAdapter(Context context, List<GroupInfo> groups) {
		screenWidth = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		this.context = context;
		this.groups = groups;
		imageLoader = ImageLoader.getInstance();
		// The same default background is shown while loading, for an empty URI and on failure;
		// decoded images are cached in memory only, never on disk.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.vod_second_level_default_bg)
		.showImageForEmptyUri(R.drawable.vod_second_level_default_bg)
		.showImageOnFail(R.drawable.vod_second_level_default_bg)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
	}
	@Override
	public int getCount() {
		// A null group list gives an empty grid instead of an exception.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public GroupInfo getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder gridHolder;
		View cell;
		if (convertView == null) {
			gridHolder = new GridViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			cell = inflater.inflate(R.layout.vod_gridview_item, null);
			// Each side is a third of the screen width less 3 px, e.g. 357 x 357 on a 1080 px
			// screen; only new cells are sized, and recycled ones keep that size.
			cell.setLayoutParams(new AbsListView.LayoutParams(screenWidth/3-3, screenWidth/3-3));
			gridHolder.nameView = cell.findViewById(R.id.name);
			gridHolder.imageView = cell.findViewById(R.id.imageVodGridItem);
			cell.setTag(gridHolder);
		}else {
			gridHolder = (GridViewHolder) convertView.getTag();
			cell = convertView;
		}
		// Images are requested only once the ImageLoader singleton has been initialized.
		if (imageLoader!=null && imageLoader.isInited()) {
			imageLoader.displayImage(groups.get(position).getImageUrl(), gridHolder.imageView, displayOptions);
		}
		gridHolder.nameView.setText(groups.get(position).getName());
		return cell;
	}

	/**
	 * Holds a cell's image and name views so recycled cells skip findViewById.
	 */
	public class GridViewHolder {
		public ImageView imageView;
		public TextView nameView;
	}
}
