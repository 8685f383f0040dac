/*
 * Binds a list of groups to rows that show each group's name, reusing recycled rows through a
 * holder kept in the view's tag. A name turns sky blue when the group's id equals any one of three
 * ids held in static AppConfig fields, and white otherwise. The highlight follows whatever those
 * fields hold when the row is bound, so a change there shows up on the next redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;

import com.iptv.mpt.mm.R;

import java.util.List;

import config.AppConfig;

//分组名称列表的adapter
public class GroupNameAdapter extends BaseListAdapter {

    private final Context context;
    private final List<GroupInfo> groups;

    public GroupNameAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null group list counts as zero rows rather than an error.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public GroupInfo getItem(int position) {
        // There is no null guard here, unlike getCount, so this must only be called with a
        // position below getCount.
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        GroupNameHolder groupNameHolder;
        if (convertView == null) {
            groupNameHolder = new GroupNameHolder();
            view = LayoutInflater.from(context).inflate(R.layout.vod_list_item, null);
            groupNameHolder.nameView = view.findViewById(R.id.name);
            view.setTag(groupNameHolder);
        } else {
            groupNameHolder = (GroupNameHolder) convertView.getTag();
            view = convertView;
        }
        //分组id与配置中的分组id相同时，设置颜色为天空蓝
        if (AppConfig.selectedGroupId.equals(groups.get(position).getId()) || AppConfig.loginDomain.equals(groups.get(position).getId())||AppConfig.secondaryGroupId.equals(groups.get(position).getId())) {
            // equals is called on the AppConfig fields, so all three must be non-null; a group id
            // matching any one of them is enough for the highlight.
            groupNameHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.sky_blue));
        } else {
            // The colour is set in both branches so that a recycled row never keeps the highlight
            // of the group it showed before.
            groupNameHolder.nameView.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        groupNameHolder.nameView.setText(groups.get(position).getName());
        return view;
    }

    /**
     * Caches the name view so findViewById runs once per inflated row instead of on every bind.
     */
    public class GroupNameHolder {
        public TextView nameView = null;
    }

}
