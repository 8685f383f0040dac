/*
 * Renders episode numbers with BaseQuickAdapter, painting a number sky blue when its item id was
 * added through addViewedId and the regular series color otherwise. Separately it remembers one
 * viewed position, which getViewHistoryItem turns into the item at that position, or null when
 * none is set or it is out of range.
 */
package cn.drarito.mobile.tv.adapter;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VODDramaAdapter extends BaseQuickAdapter<VedioDetailInfo, BaseViewHolder> {



    private final Set<String> viewedIds = new HashSet<>();
    /**
     * -1 means no viewed position, so getViewHistoryItem returns null until setViewedIndex is
     * called.
     */
    private int viewedIndex = -1;

    public void addViewedId(String viewedId) {
        this.viewedIds.add(viewedId);
    }

    public VedioDetailInfo getViewHistoryItem() {

        // Example: with 5 items, index 5 or -1 gives null, while index 4 returns the last item.
        if (viewedIndex >= getData().size() || viewedIndex < 0)
            return null;

        return getData().get(viewedIndex);
    }

    public void setViewedIndex(int viewedIndex) {
        this.viewedIndex = viewedIndex;
    }

    public VODDramaAdapter(int layoutResId, @Nullable List<VedioDetailInfo> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(@NotNull BaseViewHolder holder, VedioDetailInfo item) {
        holder.setText(R.id.drama_number, String.valueOf(item.getIndex()));
        // An id added after a row was bound only changes that row's color when convert runs for it
        // again.
        if(viewedIds.contains(item.getId())){
            holder.setTextColor(R.id.drama_number,
                    ContextCompat.getColor(getContext(), R.color.sky_blue));
        }else{
            holder.setTextColor(R.id.drama_number,
                    ContextCompat.getColor(getContext(), R.color.series_item_text_bg));
        }
    }
}
