/*
 * Binds a list of VedioDetailInfo entries to rows of R.layout.list_item and opens a detail screen
 * when a row's detail button is tapped. getView splits entries by getType(): VOD, LINK_VOD,
 * LINK_VOD_CHILD and SCHEDULE get a description and an enlarged image frame, while every other
 * type shows its number before its name and gets back the frame's first layout params. One shared
 * click listener reads the row position from the button tag and picks the activity using the same
 * type split.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.iptv.mpt.mm.R;

import java.util.List;

import app.dialog.AppPreferences;
import com.bumptech.glide.Glide;

/**
 * 频道与点播列表的适配器
 */
public class ChannelListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * May be null: getCount then reports 0 and getItem returns null.
	 */
	private final List<VedioDetailInfo> items;

	public ChannelListAdapter(Context context, List<VedioDetailInfo> items) {
		this.context = context;
		this.items = items;
	}

	public static List getItems(ChannelListAdapter adapter) {
		return adapter.items;
	}

	public static Context getContext(ChannelListAdapter adapter) {
		return adapter.context;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public VedioDetailInfo getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelViewHolder holder;
		if (convertView == null) {
			holder = new ChannelViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
			holder.imageView = convertView.findViewById(R.id.list_item_img);
			holder.titleText = convertView.findViewById(R.id.list_item_name);
			holder.detailButton = convertView.findViewById(R.id.list_item_btn_detail);
			holder.parentalIcon = convertView.findViewById(R.id.control_img);
			holder.descText = convertView.findViewById(R.id.list_item_vod_detail);
			// Captured once at inflation, before any VOD row resizes the frame; the default branch
			// puts these params back so a recycled row that last showed a VOD entry regains its
			// original frame size.
			holder.imageFrameParams = ((View) holder.imageView.getParent()).getLayoutParams();
			convertView.setTag(holder);
		} else {
			holder = (ChannelViewHolder) convertView.getTag();
		}
		VedioBaseInfo vedioInfo = items.get(position);
		switch (vedioInfo.getType()) {
		case VOD:
		case LINK_VOD:
		case LINK_VOD_CHILD:
		case SCHEDULE:
			holder.titleText.setText(vedioInfo.getName());
			holder.descText.setText(getItem(position).getDesc());
			FrameLayout imageFrame = (FrameLayout) holder.imageView.getParent();
			int imgWidth = (int) context.getResources().getDimension(R.dimen.vod_img_banner_width);
			// The height is 1.2 times the banner width dimension, truncated to int: a 150 px width
			// gives a 150 x 180 frame.
			int imgHeight = (int) (imgWidth*1.2);
			imageFrame.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgHeight));
			break;
		default:
			// Channel-style rows join number and name with a space and clear the description,
			// since the recycled row may still hold a VOD description.
			holder.titleText.setText(getItem(position).getNumber() + " "
					+ getItem(position).getName());
			holder.descText.setText("");
			((View) holder.imageView.getParent()).setLayoutParams(holder.imageFrameParams);
			break;
		}
		String imageURL = getItem(position).getImageUrl();
		// Null or empty URLs skip loading, and the image view is cleared.
		if (!StringUtils.isEmpty(imageURL)) {
			Glide.with(context).load(imageURL).into(holder.imageView);
		} else {
			// This also cancels a load still pending for this view, so a recycled row does not
			// keep the image of the entry it showed before.
			Glide.with(context).clear(holder.imageView);
		}
		if (AppPreferences.getInstance(context).isParentalChannel(getItem(position))) {
			holder.parentalIcon.setVisibility(View.VISIBLE);
		} else {
			holder.parentalIcon.setVisibility(View.GONE);
		}
		// The position stored here reflects the latest bind of this recycled row; the shared
		// listener reads it to find the entry.
		holder.detailButton.setTag(position);
		holder.detailButton.setOnClickListener(itemClickListener);
		return convertView;
	}

	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			VedioBaseInfo info = items.get(position);
			Intent intent = new Intent();
			// Same split as getView: on-demand types open VODDetailActivity with the entry under
			// "vodInfo", and all others open ChannelDetailActivity under "channelInfo".
			switch (info.getType()) {
			case VOD:
			case LINK_VOD:
			case LINK_VOD_CHILD:
			case SCHEDULE: {
				intent.setClass(context, VODDetailActivity.class);
				intent.putExtra("vodInfo", info);
				break;
			}
			default: {
				intent.setClass(context, ChannelDetailActivity.class);
				intent.putExtra("channelInfo", info);
				break;
			}
			}
			context.startActivity(intent);
		}
	};

	public static class ChannelViewHolder {
		public ImageView imageView, detailButton, parentalIcon;
		public TextView titleText, descText;
		public ViewGroup.LayoutParams imageFrameParams;
	}
}
