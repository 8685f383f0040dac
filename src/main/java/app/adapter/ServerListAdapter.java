/*
 * Backs a list of servers. Each row shows the server's user name and IP, plus a dot that marks
 * whether it is the server currently connected. The connection state is read from the SmartManager
 * singleton on every getView call. The list reference can be swapped with setListServer, and rows
 * are recycled through ViewHolder tags.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.dialog.SmartManager;
import app.smart.Connection;

import cn.drarito.framework.smart.api.ServerInfo;

import com.iptv.mpt.mm.R;

import java.util.List;
import java.util.Set;

public class ServerListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Not final so setListServer can replace it; may be null, which getCount reports as zero rows.
     */
    private List<ServerInfo> servers;

    public ServerListAdapter(Context context, List<ServerInfo> servers) {
        this.context = context;
        this.servers = servers;
    }

    /**
     * 获取服务器列表数量
     */
    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    /**
     * 获取服务器列表
     */
    public List<ServerInfo> getListServer() {
        return servers;
    }

    /**
     * 获取指定位置的服务器信息
     */
    @Override
    public ServerInfo getItem(int position) {
        // Unlike getCount, this has no null guard and expects a valid position in a non-null list.
        return servers.get(position);
    }

    /**
     * 获取列表项id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取服务器列表项
     *
     * @param position    position
     * @param convertView 列表项view
     * @param parent      parent
     * @return View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layoutView;
        ViewHolder holder;
        // A fresh row gets its two TextViews looked up once and stored as the tag, so a recycled
        // row skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            layoutView = LayoutInflater.from(context).inflate(R.layout.login_list_item, null);
            holder.nameView = layoutView.findViewById(R.id.name);
            holder.ipView = layoutView.findViewById(R.id.list_ip);
            layoutView.setTag(holder);
        } else {
            layoutView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(servers.get(position).getUserName());
        holder.ipView.setText(servers.get(position).getIp());
        Drawable pointBg;
        if (SmartManager.getInstance().isConnect() && getConnectedServer() != null && getConnectedServer().getIp().equals(servers.get(position).getIp())) {
            //连接成功
            pointBg = ContextCompat.getDrawable(context, R.drawable.server_connect_point_seleted);
        } else {
            //未连接
            pointBg = ContextCompat.getDrawable(context, R.drawable.server_connect_point_normal);
        }
        // setCompoundDrawables draws only with bounds already set, so the drawable is given its
        // minimum intrinsic size here.
        pointBg.setBounds(0, 0, pointBg.getMinimumWidth(), pointBg.getMinimumHeight());
        holder.ipView.setCompoundDrawables(null, null, pointBg, null);
        return layoutView;
    }

    /**
     * 更新服务器列表
     *
     * @param servers servers
     */
    public void setListServer(List<ServerInfo> servers) {
        // Only the reference is replaced; callers must call notifyDataSetChanged for visible rows
        // to redraw.
        this.servers = servers;
    }

    /**
     * 获取当前连接的服务器信息
     */
    private Connection getConnectedServer() {
        // Takes the first element the set's iterator yields, or null when the set is empty.
        Set<Connection> connectInfo = SmartManager.getInstance().getConnectInfo();
        if (connectInfo.size() > 0) {
            return connectInfo.iterator().next();
        }
        return null;
    }

    public class ViewHolder {
        public TextView nameView;
        public TextView ipView;
    }
}
