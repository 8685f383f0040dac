/*
 * Shows programme entries as tiles with a name and a thumbnail, reusing recycled rows through a
 * holder kept in the tag. getView picks the image url by item type. A VedioDetailInfo gives its
 * own image url. A VedioScheduleInfo gives its schedule image, or its parent's image url when that
 * is empty. The tile first gets the default background, and then Glide loads the url, or null,
 * with that same default as the error image.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.iptv.mpt.mm.R;

import java.util.List;

import com.bumptech.glide.Glide;

//点播和直播节目列表适配器
public class HomeDataAdapter extends BaseAdapter {
	
	private final Context context;
	private final List<VedioDetailInfo> items;
	
	public HomeDataAdapter(Context context, List<VedioDetailInfo> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public VedioBaseInfo getItem(int position) {
		// Returns null when there is no list, but getView dereferences the result without
		// checking, so it relies on getCount being 0 in that case.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeDataHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.home_data, null);
			holder = new HomeDataHolder();
			holder.nameView = convertView.findViewById(R.id.home_data_name);	//节目名称
            holder.imageView = convertView.findViewById(R.id.home_data_image);	//节目缩略图
			convertView.setTag(holder);
		} else { 
			holder = (HomeDataHolder) convertView.getTag();
		}

		VedioBaseInfo info = getItem(position);
		holder.nameView.setText(info.getName());
		// The url stays null for any other VedioBaseInfo type, which leads to the null-load branch
		// below.
		String url=null;
		// The detail check runs first, so an item that passes both instanceof tests takes the
		// detail image url.
		if (info instanceof VedioDetailInfo){
			url=((VedioDetailInfo)info).getImageUrl();
		}else if (info instanceof VedioScheduleInfo){
			if (!StringUtils.isEmpty(((VedioScheduleInfo) info).getScheduleImageURI())) {
				url = ((VedioScheduleInfo) info).getScheduleImageURI();
			}else{
				url=info.getParent().getImageUrl();
			}
		}

		// Resetting to the default first keeps a recycled tile from showing the previous
		// programme's picture while the new one loads.
		holder.imageView.setImageResource(R.drawable.home_data_bg_default);
		if (!StringUtils.isEmpty(url)){
			Glide.with(context).load(url).error(R.drawable.home_data_bg_default).into(holder.imageView);
		} else {
			// An empty url still goes through Glide, so any pending load into this recycled view
			// is replaced, and the error drawable is shown.
			Glide.with(context).load((String) null).error(R.drawable.home_data_bg_default).into(holder.imageView);
		}
		
		return convertView;
	}

	public class HomeDataHolder {
		public TextView nameView = null;	//节目名称
		public ImageView imageView = null;	//节目缩略图
	}

}
