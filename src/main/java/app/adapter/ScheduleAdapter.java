/*
 * Shows a programme schedule in a ListView and, as the ICallback of a schedule request, drives the
 * loading, error and empty views. start clears the list, failure shows the error view, and success
 * passes a non-empty result to applySchedule. applySchedule finds the airing entry with
 * ScheduleDAO.indexCurrent, keeps only displayable entries, and maps that index onto them. It then
 * posts a ScheduleRefreshTask on the handler so the live row moves as time passes. getView styles
 * each row as live, upcoming or past, tapping an enabled row opens PlayerActivity, and destory
 * drops any pending refresh.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import com.iptv.mpt.mm.R;

import java.util.ArrayList;
import java.util.List;

import time.Clock;
import time.DateFormats;

public class ScheduleAdapter extends BaseAdapter implements ICallback {
    /**
     * Built with the no-argument constructor, so refresh tasks run on the looper of the thread
     * that created the adapter.
     */
    private final Handler handler = new Handler();
    private final Context context;
    private final ItvLoadingView loadingView;
    private final ListView listView;
    private final View errorView;
    private final View emptyView;
    /**
     * Rows are drawn from this list: the displayable entries of the last applied schedule, or null
     * after start().
     */
    private List<VedioScheduleInfo> scheduleList;
    /**
     * This row is drawn in the primary live style. It follows livePosition when dayOffset is 0;
     * otherwise a click or setScrollPosition sets it.
     */
    private int scrollPosition = -1;
    /**
     * Index of the airing entry in scheduleList, or a marker. It is -1 before any schedule,
     * Integer.MIN_VALUE when the first entry has not started, and Integer.MAX_VALUE when the last
     * has ended. In a gap between entries it keeps the negative value indexCurrent returned.
     */
    private int livePosition = -1;
    /**
     * Passed to ScheduleDAO.indexCurrentFromPlayTime. It stays 0 with the five-argument
     * constructor, and only at 0 does the live row drive scrollPosition.
     */
    private int dayOffset;
    /**
     * After each apply this is the same list object as scheduleList, but filterVisible leaves it
     * unchanged for an empty input.
     */
    private List<VedioScheduleInfo> filteredList;
    private ScheduleRefreshTask refreshTask;

    public ScheduleAdapter(Context context, ItvLoadingView loadingView, ListView listView, View errorView, View emptyView, int dayOffset) {
        this.context = context;
        this.loadingView = loadingView;
        this.listView = listView;
        this.errorView = errorView;
        this.emptyView = emptyView;
        this.dayOffset = dayOffset;
    }

    public ScheduleAdapter(Context context, ItvLoadingView loadingView, ListView listView, View errorView, View emptyView) {
        this.context = context;
        this.loadingView = loadingView;
        this.listView = listView;
        this.errorView = errorView;
        this.emptyView = emptyView;
    }

    /**
     * Removes the pending refreshTask, including the one posted for a schedule that has not
     * started.
     */
    public void destory() {
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void start() {
        // Nulling the list before the notify empties the rows at once; loading is then the only
        // one of the three status views left showing.
        scheduleList = null;
        notifyDataSetChanged();
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void loading() {
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public void end() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void failure(Throwable t) {
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void success(Object result) {
        List<VedioScheduleInfo> items = (List<VedioScheduleInfo>) result;
        // A null or empty result leaves the current rows untouched and only affects the empty-view
        // decision below.
        if (items != null && items.size() > 0) {
            applySchedule(items);
            int position = 0;
            // Scrolls so the live row sits three rows below the top: livePosition 10 selects row
            // 7, and 3 or less selects row 0. The marker checks matter because Integer.MIN_VALUE -
            // 3 overflows to a large positive value that would pass the first test.
            if (livePosition - 3 > 0 && livePosition != Integer.MAX_VALUE && livePosition != Integer.MIN_VALUE) {
                position = livePosition - 3;
            }
            listView.setSelectionFromTop(position, 0);
        }
        // This is decided from the filtered list, so a result whose entries are all hidden still
        // shows the empty view.
        if (scheduleList != null && scheduleList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also run by ScheduleRefreshTask. refreshTask is rebuilt whenever a different list arrives, so
     * later timed refreshes replay the latest list against the current time.
     */
    private void applySchedule(List<VedioScheduleInfo> items) {
        // Removes the pending refresh before a new one may be posted, so at most one
        // ScheduleRefreshTask is queued.
        handler.removeCallbacks(refreshTask);
        // Lists are compared by reference. A timed refresh passes its own list back, so its task
        // is reused.
        if (refreshTask == null || refreshTask.scheduleItems != items) {
            refreshTask = new ScheduleRefreshTask(items);
        }
        livePosition = ScheduleDAO.indexCurrent(items);
        if (dayOffset == 0) {
            scrollPosition = livePosition;
        }
        scheduleList = filterVisible(items);
        if (livePosition >= 0) {
            // map the live index onto the filtered list by skipping hidden entries before it
            int liveIndex = livePosition;
            // Example: a raw index of 5 with entries 1 and 3 hidden gives 5 - 2 = 3, the live
            // entry's place among the kept entries 0, 2, 4 and 5.
            for (int i = 0; i <= liveIndex; ++i) {
                VedioScheduleInfo scheduleInfo = items.get(i);
                if (!scheduleInfo.isDisp() || scheduleInfo.isOwnCreate()) {
                    --livePosition;
                }
            }
            if (dayOffset == 0) {
                scrollPosition = livePosition;
            }
            notifyDataSetChanged();
            if (scheduleList != null) {
                int nextStart = -1;
                // The minute-later refresh is queued only when a kept entry follows the live one
                // and has a positive start timestamp, so the last live entry gets no timed
                // refresh.
                if (scheduleList.size() > livePosition + 1) {
                    nextStart = scheduleList.get(livePosition + 1).getStartTimestamp();
                }
                if (nextStart > 0) {
                    handler.postDelayed(refreshTask, 60000);
                }
            }
        } else if (Clock.toInt() < items.get(0).getStartTimestamp()) {
            // nothing has started yet: refresh when the first entry begins
            livePosition = Integer.MIN_VALUE;
            // Timestamps are in seconds and postDelayed takes milliseconds: a first entry starting
            // 90 s from now queues the refresh 90000 ms ahead.
            handler.postDelayed(refreshTask, (items.get(0).getStartTimestamp() - Clock
                    .toInt()) * 1000);
        } else if (Clock.toInt() > items.get(items.size() - 1).getEndTimestamp()) {
            // every entry has already ended
            livePosition = Integer.MAX_VALUE;
        }
        notifyDataSetChanged();
        System.out.println("selectLivePosition:" + livePosition);
    }

    private List<VedioScheduleInfo> filterVisible(List<VedioScheduleInfo> items) {
        // Keeps, in order, the entries with isDisp() true and isOwnCreate() false; applySchedule
        // uses the same test when it remaps the live index. A null or empty input returns null.
        List<VedioScheduleInfo> rs = new ArrayList<>();
        if (items != null && items.size() > 0) {
            for (VedioScheduleInfo info : items) {
                if (info.isDisp() && !info.isOwnCreate()) {
                    rs.add(info);
                }
            }
            this.filteredList = rs;
        } else {
            rs = null;
        }
        return rs;
    }

    @Override
    public int getCount() {
        return scheduleList == null ? 0 : Math.max(scheduleList.size(), 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public VedioScheduleInfo getItem(int position) {
        if (scheduleList == null || scheduleList.size() <= 0) {
            return null;
        }
        return scheduleList.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // The position must be below getCount(). Rows at or after the live one that have not ended
        // are enabled only if they are the live row, and every other row follows isUse(). At
        // Integer.MIN_VALUE every unfinished row is disabled; at Integer.MAX_VALUE isUse() decides
        // for all rows.
        VedioScheduleInfo info = scheduleList.get(position);
        if (position >= livePosition && info.getEndTimestamp() >= Clock.toInt()) {
            return position == livePosition;
        }
        return info.isUse();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleViewHolder holder;
        // Recycled rows reuse the holder from the tag. The blue views' colours are read once from
        // the fresh layout so they can be restored after a bind paints them white.
        if (convertView == null) {
            holder = new ScheduleViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.schedule_list_item, null);
            holder.statusIcon = convertView.findViewById(R.id.scheduleDemStatue);
            holder.nameText = convertView.findViewById(R.id.scheduleName);
            holder.nameWhiteText = convertView.findViewById(R.id.scheduleName_white);
            holder.nameBlueText = convertView.findViewById(R.id.scheduleName_blue);
            holder.timeText = convertView.findViewById(R.id.scheduleStartTime);
            holder.timeWhiteText = convertView.findViewById(R.id.scheduleStartTime_white);
            holder.timeBlueText = convertView.findViewById(R.id.scheduleStartTime_blue);
            holder.liveStatusText = convertView.findViewById(R.id.scheduleLiveStatue);
            holder.nameBlueColors = holder.nameBlueText.getTextColors();
            holder.timeBlueColors = holder.timeBlueText.getTextColors();
            holder.liveStatusColors = holder.liveStatusText.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (ScheduleViewHolder) convertView.getTag();
        }
        VedioScheduleInfo info = scheduleList.get(position);
        holder.nameText.setText(info.getName());
        holder.timeText.setText(DateFormats.HH_mm().format(info.getStartTime()));
        if (position == livePosition) {
            // The live row keeps its captured blue colours when it is also the highlighted row.
            // When another row holds scrollPosition, its label and texts are painted white
            // instead.
            if (scrollPosition == livePosition) {
                holder.liveStatusText.setVisibility(View.VISIBLE);
                holder.liveStatusText.setTextColor(holder.liveStatusColors);
                holder.nameBlueText.setTextColor(holder.nameBlueColors);
                holder.timeBlueText.setTextColor(holder.timeBlueColors);
                holder.statusIcon.setVisibility(View.GONE);
                holder.nameBlueText.setText(info.getName());
                holder.timeBlueText.setText(DateFormats.HH_mm().format(info.getStartTime()));
                holder.nameText.setVisibility(View.GONE);
                holder.nameWhiteText.setVisibility(View.GONE);
                holder.nameBlueText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.GONE);
                holder.timeWhiteText.setVisibility(View.GONE);
                holder.timeBlueText.setVisibility(View.VISIBLE);
            } else {
                holder.liveStatusText.setVisibility(View.VISIBLE);
                holder.liveStatusText.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.statusIcon.setVisibility(View.GONE);
                holder.nameBlueText.setText(info.getName());
                holder.timeBlueText.setText(DateFormats.HH_mm().format(info.getStartTime()));
                holder.nameText.setVisibility(View.GONE);
                holder.nameWhiteText.setVisibility(View.GONE);
                holder.nameBlueText.setVisibility(View.VISIBLE);
                holder.nameBlueText.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.timeText.setVisibility(View.GONE);
                holder.timeWhiteText.setVisibility(View.GONE);
                holder.timeBlueText.setVisibility(View.VISIBLE);
                holder.timeBlueText.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
        } else if (position >= livePosition && info.getEndTimestamp() >= Clock.toInt()) {
            if (position > livePosition || info.getStartTimestamp() > Clock.toInt()) {
                holder.liveStatusText.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.nameWhiteText.setText(info.getName());
                holder.timeWhiteText.setText(DateFormats.HH_mm().format(info.getStartTime()));
                holder.nameText.setVisibility(View.GONE);
                holder.nameWhiteText.setVisibility(View.VISIBLE);
                holder.nameBlueText.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.GONE);
                holder.timeWhiteText.setVisibility(View.VISIBLE);
                holder.timeBlueText.setVisibility(View.GONE);
            }
        } else {
            // Past or unusable rows: when isUse() is false the text takes the can_not_use colour
            // and the status icon is hidden; otherwise the text is white and the icon shows.
            if (!info.isUse()) {
                holder.statusIcon.setVisibility(View.GONE);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.can_not_use));
                holder.timeText.setTextColor(ContextCompat.getColor(context, R.color.can_not_use));

            } else {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.timeText.setTextColor(ContextCompat.getColor(context, R.color.white));
            }
            // The row matching the play time computed from filteredList and dayOffset uses the
            // blue views in their captured colours; the others fall back to the plain views.
            if (position == ScheduleDAO.indexCurrentFromPlayTime(filteredList, dayOffset)) {
                holder.nameText.setVisibility(View.GONE);
                holder.nameBlueText.setTextColor(holder.nameBlueColors);
                holder.timeBlueText.setTextColor(holder.timeBlueColors);
                holder.liveStatusText.setVisibility(View.GONE);
                holder.nameWhiteText.setVisibility(View.GONE);
                holder.nameBlueText.setVisibility(View.VISIBLE);
                holder.nameBlueText.setText(info.getName());
                holder.timeText.setVisibility(View.GONE);
                holder.timeWhiteText.setVisibility(View.GONE);
                holder.timeBlueText.setVisibility(View.VISIBLE);
                holder.timeBlueText.setText(DateFormats.HH_mm().format(info.getStartTime()));
            } else {
                holder.liveStatusText.setVisibility(View.GONE);
                holder.nameText.setText(info.getName());
                holder.timeText.setText(DateFormats.HH_mm().format(info.getStartTime()));
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameWhiteText.setVisibility(View.GONE);
                holder.nameBlueText.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeWhiteText.setVisibility(View.GONE);
                holder.timeBlueText.setVisibility(View.GONE);
            }
        }
        // Clickability is set on every bind because rows are recycled. Only enabled rows get a
        // listener, which carries the entry and its position.
        convertView.setClickable(isEnabled(position));
        if (isEnabled(position)) {
            convertView.setOnClickListener(new ScheduleClickListener(info, position));

        }
        return convertView;
    }

    /**
     * Static accessors for callers outside the adapter; setScrollPosition returns the value it
     * stored and does not redraw.
     */
    public static Context getContext(ScheduleAdapter scheduleAdapter) {
        return scheduleAdapter.context;
    }

    public static int getLivePosition(ScheduleAdapter scheduleAdapter) {
        return scheduleAdapter.livePosition;
    }

    public static int setScrollPosition(ScheduleAdapter scheduleAdapter, int position) {
        scheduleAdapter.scrollPosition = position;
        return position;
    }


    /**
     * ScheduleRefreshTask calls this on the handler to reapply its list against the current time.
     */
    public static void refreshSchedule(ScheduleAdapter adapter, List<VedioScheduleInfo> items) {
        adapter.applySchedule(items);
    }

    public static List getFilteredList(ScheduleAdapter adapter) {
        return adapter.filteredList;
    }

    public static int getDayOffset(ScheduleAdapter adapter) {
        return adapter.dayOffset;
    }

    /**
     * Holds the entry and position from bind time. The live row gives PlayerActivity the entry's
     * getParent() under "PARM_VEDIO", and any other row gives the entry itself.
     */
    public class ScheduleClickListener implements View.OnClickListener {
        private final VedioScheduleInfo scheduleInfo;
        private int position = -1;

        public ScheduleClickListener(VedioScheduleInfo scheduleInfo, int position) {
            this.scheduleInfo = scheduleInfo;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, PlayerActivity.class);
            if (position == livePosition) {
                intent.putExtra("PARM_VEDIO", scheduleInfo.getParent());
            } else {
                intent.putExtra("PARM_VEDIO", scheduleInfo);
            }
            // Before the player opens, the highlight moves to the row matching the computed play
            // time and the list redraws.
            scrollPosition = ScheduleDAO.indexCurrentFromPlayTime(filteredList, dayOffset);
            notifyDataSetChanged();
            context.startActivity(intent);
        }
    }

    public class ScheduleRefreshTask implements Runnable {
        /**
         * applySchedule compares this list by reference to decide whether to keep using this task.
         */
        private final List<VedioScheduleInfo> scheduleItems;

        public ScheduleRefreshTask(List<VedioScheduleInfo> scheduleItems) {
            this.scheduleItems = scheduleItems;
        }

        @Override
        public void run() {
            ScheduleAdapter.refreshSchedule(ScheduleAdapter.this, scheduleItems);
        }
    }

    /**
     * Each row has three name views and three time views. Each getView branch shows one of each
     * and hides the others, and the ColorStateLists keep the blue views' original colours.
     */
    public class ScheduleViewHolder {
        public ImageView statusIcon;
        public TextView nameText;
        public TextView nameWhiteText;
        public TextView nameBlueText;
        public TextView timeText;
        public TextView timeWhiteText;
        public TextView timeBlueText;
        public TextView liveStatusText;
        public ColorStateList nameBlueColors;
        public ColorStateList timeBlueColors;
        public ColorStateList liveStatusColors;
    }
}
