/*
 * Works both as the list adapter for programme rows and as the ICallback for the load that fills
 * it, so the loader drives the loading, error and empty views directly. start shows the loading
 * view, hides the error and empty views, and clears the list. success rebuilds the list from the
 * result. end hides the loading view, and failure shows the error view. getView lays out each row
 * by programme type, loads the cover with Glide and shows a parental-control marker. It also tags
 * the detail button with its row position so that onDetailClick can open the matching detail
 * activity.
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
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import com.iptv.mpt.mm.R;

import config.AppConfig;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AppPreferences;

import cn.drarito.mobile.tv.utils.StringUtils;

//点播、直播、回看节目列表视图适配器
public class VodListAdapter extends BaseAdapter implements ICallback {

	/**
	 * Null before the first success and after each start; getCount treats null as zero rows.
	 */
	private List<VedioDetailInfo> items = null;
	private Context context = null;
	private final ItvLoadingView loadingView;
	private final View errorView;
	private final View emptyView;
	
	public VodListAdapter(Context context, ItvLoadingView loadingView, View errorView, View emptyView) {
		this.context = context;
		this.loadingView = loadingView;
		this.errorView = errorView;
		this.emptyView = emptyView;
	}

	/**
	 * One listener is shared by all rows; the clicked row is found from the position stored in the
	 * button's tag.
	 */
	private final View.OnClickListener clickListener = this::onDetailClick;

	@Override
	public void start() { //开始加载
		loadingView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		
		// Dropping the old list and redrawing at once clears stale rows while the new load is
		// running.
		items = null;
		notifyDataSetChanged();
	}

	@Override
	public void end() {//数据加载完成
		loadingView.setVisibility(View.GONE);
	}

	@Override
	public void failure(Throwable t) {
		// Only the error view changes here; hiding the loading view is left to end.
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Intentionally empty; start already shows the loading state.
	 */
	@Override
	public void loading() {
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void success(Object result) {
		// A new list is built from the result with COD items dropped, and the playbacks
		// (VedioScheduleInfo) with them. If nothing remains, for example when every result is COD,
		// the empty view is shown.
		items = new ArrayList<>();
		// The result must be a non-null List of VedioBaseInfo: the unchecked cast fails only when
		// an element is used, and a null result throws in the loop.
		for (VedioBaseInfo item:(List<VedioBaseInfo>)result) {
			if (item instanceof VedioDetailInfo && item.getType() != VedioType.COD) {
				items.add((VedioDetailInfo) item);
			}
		}
		
		// For example, five results of which two are COD leave three rows, and the empty view is
		// hidden.
		if (items == null || items.size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public VedioDetailInfo getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VodListHolder holder;
        View view;	//节目列表项的View
        if (convertView == null) {
			holder = new VodListHolder();
			// Inflating against the parent without attaching it keeps the layout parameters from
			// the row XML.
			view = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);

			holder.coverView = view.findViewById(R.id.list_item_img);
			holder.nameView = view.findViewById(R.id.list_item_name);
			holder.detailButton = view.findViewById(R.id.list_item_btn_detail);
			holder.controlView=view.findViewById(R.id.control_img);
			holder.descView=view.findViewById(R.id.list_item_vod_detail);//点播节目描述
			// Holds the cover frame's layout parameters from inflation, so a live row can restore
			// them after the view was recycled from a VOD row whose frame was replaced.
			holder.coverFrameParams = ((View) holder.coverView.getParent()).getLayoutParams();
			
			view.setTag(holder);
		} else {
			holder = (VodListHolder) convertView.getTag();
			view = convertView;
		}
        //首先判断节目是不是点播或者是剧集，还是回看或者直播
        switch (getItem(position).getType()) {
                // If getType returned null, the switch would throw a NullPointerException. VOD,
                // series, episode and playback rows get a name and description, a cover frame 1.2
                // times as tall as it is wide, and no vertical centring of the name.
                case VOD:	//点播
                case LINK_VOD:	//点播剧集
                case LINK_VOD_CHILD:	//剧集子集
                case SCHEDULE:	//回看

                    holder.nameView.setText(getItem(position).getName());
                    holder.descView.setText(getItem(position).getDesc());
                    FrameLayout layout = (FrameLayout) holder.coverView.getParent();
                    int width = (int) context.getResources().getDimension(R.dimen.vod_img_banner_width);
                    // The height is truncated to an int: a width of 150 gives 180, and a width of
                    // 133 gives 159.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, (int) (width * 1.2));
                    layout.setLayoutParams(layoutParams);
                    RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
                    // An anchor of 0 removes the CENTER_VERTICAL rule that a live row may have
                    // left on this recycled view.
                    nameParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    holder.nameView.setLayoutParams(nameParams);
                    break;
                case LIVE://直播
                case VIRTUAL_LIVE://虚拟
                case COD:
                    // Live, virtual and COD rows centre the name vertically and restore the
                    // original cover frame, undoing what a VOD bind set on a recycled view.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    holder.nameView.setLayoutParams(params);
                    // The description is cleared so that a recycled VOD row's text does not stay
                    // visible.
                    holder.descView.setText("");
                    ((View) holder.coverView.getParent()).setLayoutParams(holder.coverFrameParams);
                    // With a channel number the name reads, for example, "12 News"; without one,
                    // only the name is shown.
                    if (StringUtils.isEmpty(getItem(position).getNumber())) {
                        holder.nameView.setText(getItem(position).getName());
                    } else {
                        holder.nameView.setText(getItem(position).getNumber() + " " + getItem(position).getName());
                    }
                    break;
                // Other types only set the name; layout rules and description are left as the
                // recycled row had them.
                default:
                    if (StringUtils.isEmpty(getItem(position).getNumber())) {
                        holder.nameView.setText(getItem(position).getName());
                    } else {
                        holder.nameView.setText(getItem(position).getNumber() + " " + getItem(position).getName());
                    }
                    break;
        }
        String imageurl=getItem(position).getImageUrl();
		// A cover is loaded, with the default placeholder, when the url is non-empty; otherwise
		// only the default placeholder is shown.
		if (!StringUtils.isEmpty(imageurl)) {
			Glide.with(context).load(imageurl).placeholder(R.drawable.home_data_bg_default).into(holder.coverView);
		} else {
			Glide.with(context).load((String) null).placeholder(R.drawable.home_data_bg_default).into(holder.coverView);
		}
        // The marker is set per item on every bind from AppPreferences, so recycled rows never
        // keep another channel's state.
        if (AppPreferences.getInstance(context).isParentalChannel(getItem(position))) {
            holder.controlView.setVisibility(View.VISIBLE);
        } else {
            holder.controlView.setVisibility(View.GONE);
        }
        // The position is stored again on every bind because recycled buttons move between rows;
        // onDetailClick reads it back.
        holder.detailButton.setTag(position);
		holder.detailButton.setOnClickListener(clickListener);

		return view;
	}

	private void onDetailClick(View v) {
        int id = v.getId();
        // The clicked position is written to a shared static AppConfig field before the activity
        // starts.
        AppConfig.selectedPosition = (Integer)v.getTag();
        VedioDetailInfo info = items.get((Integer)v.getTag());
        Intent intent = new Intent();
        if (id == R.id.list_item_btn_detail) {	//播放二级页面
            // The split matches the layout cases in getView. VOD-style items go to
            // VODDetailActivity under "vodInfo", and live items go to ChannelDetailActivity under
            // "channelInfo".
            switch (info.getType()) {
                case VOD:
                case LINK_VOD:
                case LINK_VOD_CHILD:
                case SCHEDULE:
                    intent.setClass(context, VODDetailActivity.class);
                    intent.putExtra("vodInfo", info);
                    break;
                case LIVE:
                case VIRTUAL_LIVE:
                case COD:
                    intent.setClass(context, ChannelDetailActivity.class);
                    intent.putExtra("channelInfo", info);
                    break;
                default:
                    break;
            }

			context.startActivity(intent);
		}
	}

	/**
	 * Caches the row's views, plus the cover frame's original layout parameters that live rows
	 * restore.
	 */
	public class VodListHolder {
		public ImageView coverView;
		public TextView nameView;
		public ImageView detailButton;
		public TextView descView;
		public ImageView controlView;
		public ViewGroup.LayoutParams coverFrameParams;
	}

}
