/*
 * Shows subtitle languages as a list and colours the row at selectedIndex sky blue.
 * setCurrentSelection moves the highlight. Rows are inflated fresh each time, so they pick up the
 * new colour once the list is redrawn.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;

import com.iptv.mpt.mm.R;

import java.util.List;

/**
 * 字幕列表适配器
 */
public class SubtitleListAdapter extends BaseAdapter {

    private final Context context;
    private final List<SubtitleInfo> subtitles;
    /**
     * 当前选择
     */
    private int selectedIndex = 0;

    public SubtitleListAdapter(Context context, List<SubtitleInfo> subtitles) {
        this.context = context;
        this.subtitles = subtitles;
    }

    /**
     * 获取字幕列表数量
     */
    @Override
    public int getCount() {
        return subtitles != null ? subtitles.size() : 0;
    }

    /**
     * 获取指定字幕信息
     */
    @Override
    public SubtitleInfo getItem(int position) {
        // Returns null for a null list, matching getCount's zero rows.
        if (subtitles != null) {
            return subtitles.get(position);
        }
        return null;
    }

    /**
     * 获取列表项id
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 获取字幕列表项
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored. Each row starts from the layout's default colour, so a
        // previously highlighted view never leaves blue text on an unselected row.
        View layoutView = LayoutInflater.from(context).inflate(R.layout.subtitle_list_item, null);
        TextView textView = layoutView.findViewById(R.id.subtitle_name);
        textView.setText(subtitles.get(position).getLanguageName());
        if (position == selectedIndex) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.sky_blue));
        }
        return layoutView;
    }

    /**
     * 设置当前选中的列表项
     */
    public void setCurrentSelection(int index) {
        // Stores the index only; the highlight changes after the list is redrawn.
        this.selectedIndex = index;
    }
}
