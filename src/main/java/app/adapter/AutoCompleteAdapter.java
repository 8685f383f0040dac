/*
 * Shows suggestion strings as simple one-line rows and hands a tapped row's text to the callback.
 * The list is kept by reference, not copied. Changes made to it appear once notifyDataSetChanged
 * is called.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 搜索联想词列表适配器. A tap on a row hands its text to the ItemClickCallback.
 */
public class AutoCompleteAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> words;
    private final ItemClickCallback callback;

    public AutoCompleteAdapter(Context context, List<String> words, ItemClickCallback callback) {
        this.context = context;
        this.words = words;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of throwing.
        return words != null ? words.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        final String text = getItem(position);
        textView.setText(text);
        // The listener is reset on every bind, so a recycled row reports its current text, not the
        // text it was created with. A null callback makes taps do nothing.
        textView.setOnClickListener(v -> {
            if (callback != null) {
                callback.onItemClick(text);
            }
        });
        return textView;
    }

    /**
     * 联想词点击回调
     */
    public interface ItemClickCallback {
        void onItemClick(String text);
    }
}
