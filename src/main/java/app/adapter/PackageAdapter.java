/*
 * Shows the user's subscription packages, one row each with an icon, name, order date, expiry
 * date, price, status and a fast-expiry marker. getView reuses rows through PackageHolder and
 * clears the icon. It loads the icon url with Glide only when both the url and the context are
 * present. The text fields come from format strings in resources, and both dates go through
 * DateFormats.MMMM_dd_yyyy. The fast-expiry marker is shown or hidden from isFastExpired on every
 * bind.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;

import com.iptv.mpt.mm.R;

import java.util.List;

import time.DateFormats;
import com.bumptech.glide.Glide;

public class PackageAdapter extends BaseAdapter {

    // 套餐图标/名称/状态/价格/过期时间/订购时间/
    private final Context context;
    /**
     * Bound by reference; the adapter reads from this list and never changes it.
     */
    private final List<PackageInfo> packages;

    /**
     * Caches all seven views of a row so a recycled row is refilled without calling findViewById.
     */
    public static class PackageHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView orderView;
        public TextView expiryView;
        public TextView priceView;
        public TextView statusView;
        public TextView fastExpiryView;
    }

    public PackageAdapter(Context context, List<PackageInfo> packages) {
        this.context = context;
        this.packages = packages;
    }

    @Override
    public int getCount() {
        return packages == null ? 0 : packages.size();
    }

    @Override
    public PackageInfo getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageHolder holder;
        View view;
        if (convertView == null) {
            holder = new PackageHolder();
            view = LayoutInflater.from(context).inflate(R.layout.package_list_item, null);
            holder.iconView = view.findViewById(R.id.package_icon);
            holder.nameView = view.findViewById(R.id.package_name);
            holder.orderView = view.findViewById(R.id.package_order);
            holder.expiryView = view.findViewById(R.id.package_expiry);
            holder.priceView = view.findViewById(R.id.package_price);
            holder.statusView = view.findViewById(R.id.package_status);
            holder.fastExpiryView = view.findViewById(R.id.package_fast_expiry);
            view.setTag(holder);
        } else {
            holder = (PackageHolder) convertView.getTag();
            view = convertView;
        }

        PackageInfo info = packages.get(position);
        String iconUrl = info.getIconUrl();
        // Clearing the bitmap keeps a row without an icon url from showing the previous package's
        // icon. Visibility is not reset here, so a row hidden after a failed load stays hidden
        // until a later load succeeds.
        holder.iconView.setImageBitmap(null);

        if (iconUrl != null && context != null) {
            Log.d("itvapp.packageAdapter", "ctx is not null");
            // Only exceptions thrown while the Glide request is set up reach this catch; failures
            // during the asynchronous download do not.
            try {
                Glide.with(context).load(iconUrl).into(holder.iconView);
                holder.iconView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e("itvapp.packageAdapter", "icon load failed", e);
                holder.iconView.setVisibility(View.GONE);
            }
        }

        // Without a context no text is set, so a recycled row keeps the texts of the package it
        // showed before.
        if (context != null) {
            holder.nameView.setText(String.format(context.getString(R.string.package_name), info.getName()));
            // The creation and expiration times use the same date pattern, so the order and expiry
            // lines read alike.
            holder.orderView.setText(String.format(context.getString(R.string.package_order), DateFormats.MMMM_dd_yyyy().format(info.getCreateTime())));
            holder.expiryView.setText(String.format(context.getString(R.string.package_expiry_time), DateFormats.MMMM_dd_yyyy().format(info.getExpirationTime())));
            holder.priceView.setText(String.format(context.getString(R.string.package_price), info.getMoney()));
            holder.statusView.setText(String.format(context.getString(R.string.package_status), info.getStatus()));
        }

        // The marker is set on every bind, in both directions, so it never carries over from a
        // recycled row.
        if (info.isFastExpired()) {
            holder.fastExpiryView.setVisibility(View.VISIBLE);
        } else {
            holder.fastExpiryView.setVisibility(View.GONE);
        }

        return view;
    }
}
