/*
 * Feeds the home carousel by reporting the hot-link list repeated 10000 times. This lets the
 * carousel scroll a long way while every position still maps back to a real entry through position
 * % size. getItem, getItemId and getView all apply that modulo, and getView fills in the
 * description text and loads the image with Glide.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;

import com.iptv.mpt.mm.R;

import java.util.List;

import com.bumptech.glide.Glide;

//首页轮播图bitmap
public class HotLinkAdapter extends BaseAdapter {
	
	private List<HotLinkInfo> items = null;		//轮播内容
	private LayoutInflater inflater = null;

	public HotLinkAdapter(Context context, List<HotLinkInfo> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// For example, 3 links report 30000 positions. The product overflows int once the list has
		// more than 214748 entries.
		return items == null ? 0 : items.size() * 10000;
	}

	@Override
	public long getItemId(int position) {
		// For example, with 3 items, position 7 gives id 1, so repeated copies of a link share one
		// id.
		return items == null || items.size() == 0 ? 0 : position % items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HotLinkHolder holder;
		if (convertView == null) {
			holder = new HotLinkHolder();
			convertView = inflater.inflate(R.layout.home_hotlink_item, null);
			holder.textView = convertView.findViewById(R.id.home_hotlink_item_text);//描述
			holder.imageView = convertView.findViewById(R.id.home_hotlink_item_img);//图片
			convertView.setTag(holder);
		} else {
			holder = (HotLinkHolder) convertView.getTag();
		}
		
		// With an empty list the row is returned unchanged, so a recycled row keeps its old text
		// and image.
		if (items != null && items.size() != 0) {
			// The position is already reduced here, and getItem applies the modulo again, which
			// leaves a value below size unchanged: 7 becomes 1, and then stays 1.
			HotLinkInfo info = getItem(position % items.size());
			
			holder.textView.setText(info.getDes());
			Glide.with(inflater.getContext()).load(info.getImageUrl()).into(holder.imageView);
		}
		
		return convertView;
	}

	@Override
	public HotLinkInfo getItem(int position) {
		return (items == null  || items.size() == 0) ? null : items.get(position % items.size());
	}

	public class HotLinkHolder {
		public TextView textView = null;	//标题
		public ImageView imageView = null;	//图片
	}

}
