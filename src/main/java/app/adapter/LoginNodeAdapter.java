/*
 * Lists login nodes by region name and tints the row of the node whose main login domain matches
 * AppConfig.loginDomain. Both values pass through NetUtil.getDomain before they are compared. A
 * null on either side counts as no match, so only a row with a resolvable, equal domain gets the
 * node_lanse background. Every other row gets node_transparent.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.api.v3.bean.LoginNode;

import com.iptv.mpt.mm.R;

import java.util.List;

import config.AppConfig;

public class LoginNodeAdapter extends BaseAdapter {
    private final List<LoginNode> nodes;
    private final Context context;

    public static class LoginNodeHolder {
        public TextView nameView;
    }

    public LoginNodeAdapter(Context context, List<LoginNode> nodes) {
        this.nodes = nodes;
        this.context = context;
    }

    /**
     * AppConfig.loginDomain is read again on every call, so after it changes, the highlight moves
     * on the next redraw.
     */
    private boolean isCurrentDomain(String domain) {
        return equalDomains(NetUtil.getDomain(domain), NetUtil.getDomain(AppConfig.loginDomain));
    }
    private boolean equalDomains(String domain, String otherDomain) {
        // This guard makes two nulls count as different, where TextUtils.equals alone would treat
        // them as equal and highlight a node whose domain can't be resolved.
        if (domain == null || otherDomain == null) {
            return false;
        }
        return TextUtils.equals(domain, otherDomain);
    }
    @Override
    public int getCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public Object getItem(int position) {
        // There is no null guard here, so this depends on getCount returning 0 when the list is
        // null.
        return nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LoginNodeHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.singlenode, null);
            holder = new LoginNodeHolder();
            holder.nameView = convertView.findViewById(R.id.node);
            convertView.setTag(holder);
        } else {
            holder = (LoginNodeHolder) convertView.getTag();
        }
        LoginNode info = nodes.get(position);
        holder.nameView.setText(info.getRegionName());
        if (isCurrentDomain(info.getLoginDomainMain())) {
            // The background is set in both branches so that a recycled row never keeps the
            // highlight of the node it showed before.
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.node_lanse));
        } else {
            convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.node_transparent));
        }
        return convertView;
    }

}
