/*
 * Shows one row per download record and maps the state of each record's task onto the row's
 * progress views, icons and click action. getView takes the file size from the record's bitrate
 * index. It then shows either progress text and a progress bar (running, ready, paused, failed) or
 * a description line (finished). Outside edit mode, a row click pauses, resumes or opens the
 * player, depending on the status. In edit mode, it toggles the row in the selectedPositions set
 * shared with SelectableListAdapter. deleteTasks removes the selected records through
 * OfflineTaskManager and sends the remaining count to the handler as the message's what value.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialog.DialogHelper;
import app.dialog.OfflineTaskManager;
import app.report.DownloadRecord;
import cn.drarito.framework.base.util.StorageQueryUtil;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.mobile.tv.activity.BaseActivity;
import cn.drarito.mobile.tv.offline.OfflinePlayerActivity;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.iptv.mpt.mm.R;
import com.jaldelio.playProxy.OfflineTaskStatus;

import time.DateFormats;
import handler.SafeHandler;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DownloadListAdapter extends SelectableListAdapter {
    /**
     * Backing list, read by index in every method and listener; setListData swaps it without
     * calling notifyDataSetChanged.
     */
    private List<DownloadRecord> items;
    private final LayoutInflater inflater;
    /**
     * Receives the number of records left after a deletion, passed as the message's what value.
     */
    private final SafeHandler countHandler;

    public DownloadListAdapter(Context context, List<DownloadRecord> items, View panel, SafeHandler handler){
        super(context, panel);
        this.items = items;
        this.countHandler = handler;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void deleteTasks(Set<Integer> positions) {
        // Records are collected first and then removed with removeAll, because removing by
        // position one at a time would shift later indexes. Every position must still index the
        // list as it was when the selection was made.
        List<DownloadRecord> removeList = new ArrayList<>(positions.size());
        for(Integer pos : positions) {
            DownloadRecord item = items.get(pos.intValue());
            OfflineTaskManager.getManager(context).deleteOfflineTask(item);
            removeList.add(item);
        }

        items.removeAll(removeList);
        // Deleting 2 of 5 records, for example, sends an empty message with what = 3.
        countHandler.sendEmptyMessage(items.size());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    public void setListData(List<DownloadRecord> list) {
        items = list;
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        DownloadViewHolder holder;
        if (convertView == null) {
            holder = new DownloadViewHolder();
            // Inflated with no parent, so the root layout params from the XML are not applied to
            // the row.
            view = inflater.inflate(R.layout.download_list_item, null);
            holder.checkBox = view.findViewById(R.id.check);
            holder.thumbnail = view.findViewById(R.id.list_item_img);
            holder.nameText = view.findViewById(R.id.vod_name);
            holder.descText = view.findViewById(R.id.desc_content);
            holder.downloadSizeText = view.findViewById(R.id.download_size);
            holder.sizeText = view.findViewById(R.id.size);
            holder.statusIcon = view.findViewById(R.id.btn_status);
            holder.downloadingView = view.findViewById(R.id.downloading_mode);
            holder.progressBar = view.findViewById(R.id.download_progress);
            holder.downloadIcon = view.findViewById(R.id.download_icon);
            holder.bitrateIcon = view.findViewById(R.id.bitrate_img);
            // The holder is stored on the view so recycled rows skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (DownloadViewHolder) convertView.getTag();
            view = convertView;
        }

        // This block runs before the status block, which may still hide statusIcon for finished
        // downloads.
        if (isEditModel()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedPositions.contains(position));
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
        }

        DownloadRecord item = items.get(position);
        float sz = 0;
        // Indexes 0, 1 and 2 choose the eco, SD and HD sizes and icons. Any other index leaves sz
        // at 0 and keeps the icons a recycled row already had.
        switch (item.getBitrateIndex()) {
            case 0:
                sz = item.getEcoSize();
                holder.downloadIcon.setImageResource(R.drawable.download_eco);
                holder.bitrateIcon.setImageResource(R.drawable.eco);
                break;
            case 1:
                sz = item.getSdSize();
                holder.downloadIcon.setImageResource(R.drawable.download_sd);
                holder.bitrateIcon.setImageResource(R.drawable.sd);
               break;
            case 2:
                sz = item.getHdSize();
                holder.downloadIcon.setImageResource(R.drawable.download_hd);
                holder.bitrateIcon.setImageResource(R.drawable.hd);
                break;
        }

        OfflineTaskStatus status = item.getTask().getStatus();
        if (status == OfflineTaskStatus.running || status == OfflineTaskStatus.ready) {
            // Progress is a fraction of the total size. With progress 0.25 and sz 800000, the
            // downloaded amount is Math.round(200000.0) = 200000. Both it and sz are formatted by
            // StorageQueryUtil.getUnit with 1000 as its second argument.
            holder.downloadSizeText.setText(StorageQueryUtil.getUnit(Math.round(item.getTask().getProgress() * sz), 1000.0F));
            holder.sizeText.setText(StorageQueryUtil.getUnit(sz, 1000.0F));
            holder.downloadingView.setVisibility(View.VISIBLE);
            holder.descText.setVisibility(View.GONE);
            // Running and ready tasks activate the bar; paused and failed ones below set it
            // inactive and use the dark pause icon.
            holder.progressBar.setActivated(true);
            holder.statusIcon.setImageResource(R.drawable.btn_pause_normal);
            holder.bitrateIcon.setVisibility(View.GONE);
        } else if (status == OfflineTaskStatus.finished) {
            holder.downloadingView.setVisibility(View.GONE);
            holder.descText.setVisibility(View.VISIBLE);
            // Finished rows hide the status icon even outside edit mode, overriding the visibility
            // set above.
            holder.statusIcon.setVisibility(View.GONE);
            holder.bitrateIcon.setVisibility(View.VISIBLE);
        } else if (status == OfflineTaskStatus.paused || status == OfflineTaskStatus.failed) {
            holder.downloadSizeText.setText(StorageQueryUtil.getUnit(Math.round(item.getTask().getProgress() * sz), 1000.0F));
            holder.sizeText.setText(StorageQueryUtil.getUnit(sz, 1000.0F));
            holder.downloadingView.setVisibility(View.VISIBLE);
            holder.descText.setVisibility(View.GONE);
            holder.progressBar.setActivated(false);
            holder.statusIcon.setImageResource(R.drawable.btn_pause_dark);
            holder.bitrateIcon.setVisibility(View.GONE);
        }

        String imgUrl = item.getImgUrl();
        if (!StringUtils.isEmpty(imgUrl)) {
            Glide.with(context).load(imgUrl).into(holder.thumbnail);
        } else {
            Glide.with(context).clear(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }

        holder.nameText.setText(item.getName());
        SimpleDateFormat sdf = DateFormats.yyyy_MM_dd();
        // A positive play timeout selects the description that includes the expiry date; zero or
        // negative uses the variant without it. Both end with the formatted size.
        if(item.getPlayTimeOut() > 0){
            holder.descText.setText(String.format(context.getString(R.string.download_desc), sdf.format(item.getCreateTime()),
                    sdf.format(item.getPlayTimeOut()), StorageQueryUtil.getUnit(sz, 1000.0F)));
        } else {
            holder.descText.setText(String.format(context.getString(R.string.download_desc_notime), sdf.format(item.getCreateTime()),
                    StorageQueryUtil.getUnit(sz, 1000.0F)));
        }

        // Progress is scaled by 100 and truncated, so 0.256 becomes (int) 25.6 = 25.
        holder.progressBar.setProgress((int)(item.getTask().getProgress() * 100.0));
        // A new listener is bound on every getView so its captured position matches the record now
        // shown in this row.
        view.setOnClickListener(new ItemClickListener(position));

        return view;
    }

    public class DownloadViewHolder {
        public ImageView thumbnail;
        public TextView nameText;
        public TextView descText;
        public ImageView downloadIcon;
        public ImageView bitrateIcon;
        public TextView downloadSizeText;
        public TextView sizeText;
        public ImageView statusIcon;
        public CheckBox checkBox;
        public View downloadingView;
        public ProgressBar progressBar;
    }

    /**
     * Handles a whole-row click for the position it was created with.
     */
    public class ItemClickListener implements View.OnClickListener {
        private final int position;

        public ItemClickListener(int index) { position = index; }

        @Override
        public void onClick(View v) {
            // In edit mode, a click only toggles the selection and leaves the download itself
            // untouched.
            if (isEditModel()) {
                toggleSelection(position);
                notifyDataSetChanged();
            } else {
                DownloadRecord item = items.get(position);
                if (item != null) {
                    OfflineTaskStatus status = item.getTask().getStatus();
                    // Uses the same status groups as getView: an active task is paused, a paused
                    // or failed one is resumed, and a finished one is played. notifyDataSetChanged
                    // then rebinds the rows.
                    if (status == OfflineTaskStatus.running || status == OfflineTaskStatus.ready) {
                        OfflineTaskManager.getManager(context).pauseOfflineTask(item);
                    } else if (status == OfflineTaskStatus.paused || status == OfflineTaskStatus.failed) {
                        OfflineTaskManager.getManager(context).resumeOfflineTask(item);
                    } else if (status == OfflineTaskStatus.finished) {
                        openPlayer(item);
                    }
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Opens the offline player for a finished record, identified by its GUID, unless its play
         * timeout is set and already reached.
         */
        private void openPlayer(DownloadRecord task) {
            // the allowed playback period of the downloaded item has passed
            if(task.getPlayTimeOut() != 0 && task.getPlayTimeOut() <= System.currentTimeMillis()) {
                String codeString = Globalization.getInstance().obtaionCode(context, String.valueOf(202057));
                // The context is cast to BaseActivity here, so this path needs the adapter to have
                // been built with a BaseActivity. The same 202057 is used for the displayed code
                // string and for the ItvException.
                DialogHelper.showErrorCodeDialog((BaseActivity)context, null, new ItvException(655, 202057), codeString);
            } else {
                Intent intent = new Intent(context, OfflinePlayerActivity.class);
                // The player receives only the GUID under the "GUID" key, not the record itself.
                intent.putExtra("GUID", task.getGuid());
                context.startActivity(intent);
            }
        }
    }
}
