/*
 * Lists the episodes of a series as index numbers and colours the ones already watched. The
 * constructor starts a view-history query for the parent of the first episode. On success, the ids
 * from the returned history entries go into watchedIds and the list is redrawn. getView then uses
 * the selected colour for any episode whose id is in that set. A failed query leaves the set
 * empty, so every episode keeps the normal colour.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;

import com.iptv.mpt.mm.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

//连续剧集数
public class LinkVodAdapter extends BaseAdapter {
	
	private final Context context;
	private final List<VedioDetailInfo> items;
	/**
	 * Starts empty and is filled only by the history callback; getView only reads it.
	 */
	private final Set<String> watchedIds;
	
	public LinkVodAdapter(Context context, List<VedioDetailInfo> items) {
		this.context = context;
		this.items = items;
		this.watchedIds = new HashSet<String>();
		// items must be non-null and non-empty, because the query reads items.get(0) while the
		// constructor is still running.
		loadWatchedHistory();
	}
	
	private void loadWatchedHistory() {
		ViewHistoryRetrofitRequest request = new ViewHistoryRetrofitRequest(UserAction.QUERY, null, items.get(0).getParent(), 0);
		request.request(new IRequest.RequestCallback() {
			@Override
			public void success(IRequest request) {
				ViewHistoryRetrofitRequest historyRequest = (ViewHistoryRetrofitRequest) request;
				ViewHistoryInfo info = historyRequest.getHistoryInfo();
				// A missing history record, or a bookmark index of -1, ends the callback without
				// marking any episode.
				if (info == null || info.getBookmarkIndex() == -1) {
					return;
				}
				
				List<ViewHistoryInfo> list = historyRequest.getHistoryList();
				if (list == null) {
					return;
				}
				
				// Each history entry contributes the id of its video info, and duplicates collapse
				// in the set.
				for (ViewHistoryInfo item : list) {
					watchedIds.add(item.getVideoInfo().getId());
				}
				// The redraw is needed because rows bound before the reply arrived used the normal
				// colour.
				LinkVodAdapter.this.notifyDataSetChanged();
			}

			@Override
			public void failure(IRequest request, Throwable t) {
				//do nothing
			}
		});
	}

	@Override
	public int getCount() {
		return items == null || items.size() <= 0 ? 0 : items.size();
	}

	@Override
	public VedioDetailInfo getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinkVodHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.link_vod_item, null);
			holder = new LinkVodHolder();
			holder.indexView = convertView.findViewById(R.id.linkVodIndex);
			convertView.setTag(holder);
		} else {
			holder = (LinkVodHolder) convertView.getTag();
		}
		
		VedioDetailInfo info = getItem(position);
		// Concatenating with an empty string passes text; setText with a bare int would look up a
		// string resource with that id.
		holder.indexView.setText(info.getIndex() + "");
		
		if (watchedIds.contains(info.getId())) {	//已播放
			holder.indexView.setTextColor(ContextCompat.getColor(context, R.color.link_vod_child_color_selected));
		} else {
			holder.indexView.setTextColor(ContextCompat.getColor(context, R.color.link_vod_child_color_normal));
		}
		
		return convertView;
	}

	public class LinkVodHolder {
		public TextView indexView;
	}

}
