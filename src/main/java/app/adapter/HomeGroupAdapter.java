/*
 * Renders home groups as rows, each with a title and a horizontal list of that group's programmes,
 * and loads each group's programmes lazily. When a group's id is not yet in groupDetails, its row
 * is hidden and getView starts VedioListDAO.load with a GroupLoadCallback. On a non-empty result
 * the callback stores the list under the group id and posts notifyDataSetChanged 10 ms later. The
 * next bind then finds the list and shows it through a HomeDataAdapter. A null or empty result
 * stores nothing, so that row stays hidden and starts a new load on every bind.
 */
package app.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.mobile.tv.widget.HorizontalListView;

import com.iptv.mpt.mm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeGroupAdapter extends BaseAdapter {
	
	private Context context = null;
	private List<GroupInfo> groups = null;
	/**
	 * A cache keyed by group id that getView and the load callbacks share; only
	 * GroupLoadCallback.success writes to it.
	 */
	private final Map<String, List<VedioDetailInfo>> groupDetails = new HashMap<String, List<VedioDetailInfo>>();

	private AdapterView.OnItemClickListener itemClickListener = null;

	public HomeGroupAdapter(Context context, List<GroupInfo> groups, AdapterView.OnItemClickListener itemClickListener) {
		this.context = context;
		this.groups = groups;
		this.itemClickListener = itemClickListener;
	}
	
	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public GroupInfo getItem(int position) {
		return groups == null ? null : groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomeGroupHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.home_group, null);
			holder = new HomeGroupHolder();
			holder.nameView = convertView.findViewById(R.id.home_group_name);
			holder.listView = convertView.findViewById(R.id.home_group_list);
			convertView.setTag(holder);
		} else {
			holder = (HomeGroupHolder) convertView.getTag();
		}
		
		GroupInfo group = getItem(position);
		holder.nameView.setText(group.getName());
		
		if (groupDetails.containsKey(group.getId())) {
			holder.listView.setVisibility(View.VISIBLE);
			holder.nameView.setVisibility(View.VISIBLE);
			
			// The inner adapter is rebuilt only when the row shows another list: setting one asks
			// for a layout, which would otherwise bind the row again on every layout pass.
			if (holder.items != groupDetails.get(group.getId())) {
				holder.items = groupDetails.get(group.getId());
				holder.listView.setAdapter(new HomeDataAdapter(context, holder.items));
			}
			// The click listener is set again on every bind, so every inner list reports clicks to
			// the listener passed to the constructor.
			holder.listView.setOnItemClickListener(itemClickListener);
		} else {
			holder.listView.setVisibility(View.GONE);
			holder.nameView.setVisibility(View.GONE);

			// Each bind of an uncached group starts another load, and a later result replaces the
			// earlier entry under the same id.
			VedioListDAO.load(group, new GroupLoadCallback(group));
		}
		
		return convertView;
	}

	/**
	 * items records which list the inner adapter was built for; getView compares it by reference
	 * to decide whether to rebuild that adapter.
	 */
	public class HomeGroupHolder {
		public TextView nameView = null;
		public HorizontalListView listView = null;
		public List<VedioDetailInfo> items = null;
	}

	/**
	 * Captures the group a load was started for, so the result is stored under that group's id
	 * even if the row has been recycled for another group in the meantime.
	 */
	public class GroupLoadCallback extends ICallback.AbsCallback {
		private GroupInfo group = null;

		public GroupLoadCallback(GroupInfo group) {
			this.group = group;
		}

		@Override
		public void success(Object result) {
			@SuppressWarnings("unchecked")
			List<VedioDetailInfo> details = (List<VedioDetailInfo>) result;
			// Null or empty results are dropped, which leaves the group uncached and its row
			// hidden.
			if(details == null || details.isEmpty()) {
				return;
			}
			groupDetails.put(group.getId(), details);
			// The no-argument Handler attaches to the looper of the thread that runs success, so
			// the redraw runs on that thread 10 ms later.
			new Handler().postDelayed(this::refresh,10);
		}

		private void refresh() {
			notifyDataSetChanged();
		}
	}
}
