/*
 * Binds a list of ConfigItem rows into settings-style list rows. Each call to getView inflates a
 * fresh config_item row and fills it either from local resources and stored preferences or, for
 * type 3 items, from a remote image and a service name. Two rows, matched by their title resource,
 * show an on/off switch icon that reflects AppPreferences at the moment of binding, so the list
 * must be redrawn before a changed setting shows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.config.ConfigItem;
import app.dialog.AppPreferences;
import com.bumptech.glide.Glide;
import cn.drarito.mobile.tv.utils.StringUtils;
import com.iptv.mpt.mm.R;

import java.util.List;

public class ConfigAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The list is kept by reference, not copied, so changes to it appear only after the adapter is
     * notified.
     */
    private final List<ConfigItem> items;
    private final Context context;

    public ConfigAdapter(Context context, List<ConfigItem> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ConfigItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ConfigItem item = getItem(position);
        // convertView is never reused, so every bind builds a new row and carries no state over
        // from an earlier position.
        view = inflater.inflate(R.layout.config_item, null);
        TextView configItemTxt = view.findViewById(R.id.config_item_title);
        ImageView photoImg = view.findViewById(R.id.config_item_img);
        View lineImg = view.findViewById(R.id.config_item_line);
        View bgImg = view.findViewById(R.id.config_item_background);
        bgImg.setBackgroundResource(R.drawable.config_bg_all_selector);
        // type 3 items show a remote image and their service name as title
        if (item.type != 3) {
            // The subtitle is written only when present; otherwise the data field keeps whatever
            // the layout defines.
            if (item.subtitle != null) {
                ((TextView) view.findViewById(R.id.config_item_data)).setText(item.subtitle);
            }

            if (item.titleRes == R.string.mytv_parental_txt) {
                ImageView switchButton = view.findViewById(R.id.config_item_icon);
                // The preference is read again on every bind, so the icon follows the current
                // parental setting.
                if (AppPreferences.getInstance(context).isPublicParentalOn()) {
                    switchButton.setImageDrawable(ContextCompat.getDrawable( context,R.drawable.switch_on));
                } else {
                    switchButton.setImageDrawable(ContextCompat.getDrawable( context,R.drawable.switch_off));
                }

            }else if (item.titleRes == R.string.wifi_only_text) {
                ImageView switchButton = view.findViewById(R.id.config_item_icon);

                // The stored boolean under "wifi_only_key" counts as off when nothing has been
                // saved yet.
                if (AppPreferences.getInstance(context).getBooleanSP("wifi_only_key",false)) {
                    switchButton.setImageDrawable(ContextCompat.getDrawable( context,R.drawable.switch_on));
                } else {
                    switchButton.setImageDrawable(ContextCompat.getDrawable( context,R.drawable.switch_off));
                }

            }

            //设置组件
            photoImg.setImageDrawable(ContextCompat.getDrawable( context, item.iconRes));
            // A literal title wins over titleRes, so an item with title "Help" shows "Help" even
            // when titleRes is also set.
            if (StringUtils.isEmpty(item.title)) {
                // Rows with only a subtitle have no titleRes (0), and keep an empty title.
                if (item.titleRes != 0) {
                    configItemTxt.setText(item.titleRes);
                }
            } else {
                configItemTxt.setText(item.title);
            }

            // The item is stored as the row's tag so code holding only the View can get its
            // ConfigItem back.
            view.setTag(item);
        } else {
            // For these rows, imageUrl holds the image URL; it is trimmed before use.
            String imgUrl = item.imageUrl.trim();

            // A blank or whitespace-only URL skips loading and leaves the layout's default image
            // in place.
            if (!StringUtils.isEmpty(imgUrl)) {
                Glide.with(context).load(imgUrl).into(photoImg);
            }
            configItemTxt.setText(item.serviceName);
            view.setTag(item);
        }
        return view;
    }
}
