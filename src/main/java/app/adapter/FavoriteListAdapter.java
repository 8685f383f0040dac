/*
 * Shows favourited items as rows whose layout depends on item type. VOD-like types get a taller
 * poster with a description; live-like types get the frame's inflated layout and an optional
 * channel number prefix. Outside edit mode, the row opens the player, the detail button opens a
 * detail screen, and a long press asks to delete that single favourite on the server. In edit
 * mode, clicks toggle the inherited selectedPositions, and deleteTasks sends one delete request
 * per selected item. After each removal, the remaining count goes to the handler as the message's
 * what value.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.dialog.DialogHelper;
import app.dialog2.CommonDialog;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;
import cn.drarito.mobile.tv.utils.StringUtils;

import com.iptv.mpt.mm.R;

import handler.SafeHandler;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FavoriteListAdapter extends SelectableListAdapter {
    /**
     * Backing list that positions in the listeners and in selectedPositions index into;
     * setListData replaces it without notifying.
     */
    private List<VedioDetailInfo> items;
    private final LayoutInflater inflater;
    private final SafeHandler countHandler;

    public FavoriteListAdapter(Context context, List<VedioDetailInfo> items, View panel, SafeHandler handler) {
        super(context, panel);
        this.context = context;
        this.items = items;
        this.countHandler = handler;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void deleteTasks(Set<Integer> positions) {
        // Items are gathered before any removal, so the selected positions still refer to the list
        // as it was when they were chosen.
        List<VedioDetailInfo> removeList = new ArrayList<>(positions.size());
        for(Integer pos : positions) {
            removeList.add(items.get(pos.intValue()));
        }

        // One callback is shared by all requests and only logs failures, so the local list is
        // updated whatever the server answers.
        IRequest.RequestCallback callback = new IRequest.RequestCallback() {

            @Override
            public void failure(IRequest request, Throwable error) {
                System.out.println("delete server favorite failure");
            }

            @Override
            public void success(IRequest request) {
            }
        };
        for(VedioDetailInfo vi : removeList) {
            new FavoriteRetrofitRequest(UserAction.DELETE,null, vi).request(callback);
            // short pause between consecutive delete requests
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Local removal happens right after the requests are sent, without waiting for their
        // callbacks.
        items.removeAll(removeList);
        // Deleting 3 of 10 favourites, for example, sends what = 7.
        countHandler.sendEmptyMessage(items.size());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public VedioDetailInfo getItem(int position) {
        return items.get(position);
    }

    public static class FavoriteViewHolder {
        public ImageView imageView;
        public CheckBox checkBox;
        public TextView nameText;
        public ImageView detailButton;
        public TextView detailText;
        public ViewGroup.LayoutParams frameParams;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        FavoriteViewHolder holder;
        if (convertView == null) {
            holder = new FavoriteViewHolder();
            view = inflater.inflate(R.layout.list_item, parent, false);
            holder.imageView = view.findViewById(R.id.list_item_img);
            holder.checkBox = view.findViewById(R.id.check);
            holder.nameText = view.findViewById(R.id.list_item_name);
            holder.detailButton = view.findViewById(R.id.list_item_btn_detail);
            holder.detailText = view.findViewById(R.id.list_item_vod_detail);
            // Captures the image frame's layout params as inflated. A live-type row can then
            // restore them after an earlier VOD-type binding of this recycled view replaced them.
            holder.frameParams = ((View) holder.imageView.getParent()).getLayoutParams();
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FavoriteViewHolder) view.getTag();
        }

        VedioDetailInfo item = items.get(position);
        // Each branch changes these params in place, and they are set back on the view after the
        // switch so the layout updates.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
        switch (item.getType()){
            case VOD:
            case SCHEDULE:
            case LINK_VOD:
            case LINK_VOD_CHILD:
                FrameLayout frameLayout = (FrameLayout) holder.imageView.getParent();
                // Poster height is 1.2 times the banner width, so a width of 200 px gives a height
                // of 240 px. The frame is placed to the right of the checkbox.
                int imgWidth = (int) context.getResources().getDimension(R.dimen.vod_img_banner_width);
                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(imgWidth, (int) (imgWidth * 1.2));
                imgParams.addRule(RelativeLayout.RIGHT_OF, R.id.check);
                frameLayout.setLayoutParams(imgParams);
                // A rule value of 0 removes vertical centering, which a live-type binding of this
                // recycled view may have added.
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                holder.nameText.setText(item.getName());
                holder.detailText.setVisibility(View.VISIBLE);
                holder.detailText.setText(item.getDesc());
                break;
            case LIVE:
            case COD:
            case VIRTUAL_LIVE:
                ((View) holder.imageView.getParent()).setLayoutParams(holder.frameParams);
                holder.detailText.setVisibility(View.GONE);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // With number "5" and name "News", the row reads "5 News"; without a number, only
                // the name is shown.
                if (StringUtils.isEmpty(item.getNumber())) {
                    holder.nameText.setText(getItem(position).getName());
                } else {
                    holder.nameText.setText(String.format("%s %s", item.getNumber(), item.getName()));
                }
                break;
            // Other types leave the frame, the text and the detail visibility as the recycled view
            // last had them.
            default:
                break;
        }

        holder.nameText.setLayoutParams(layoutParams);

        String imgUrl = item.getImageUrl();

        // Edit mode swaps the detail button for the selection checkbox.
        if (isEditModel()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedPositions.contains(position));
            holder.detailButton.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.detailButton.setVisibility(View.VISIBLE);
        }

        if (!StringUtils.isEmpty(imgUrl)) {
            Glide.with(context).load(imgUrl).into(holder.imageView);
        } else {
            Glide.with(context).clear(holder.imageView);
            holder.imageView.setImageDrawable(null);
        }
        // The same ClickListener class serves both the detail button and the row; onClick tells
        // them apart by view id.
        holder.detailButton.setOnClickListener(new ClickListener(position));
        view.setOnLongClickListener(new LongClickListener(position));
        view.setOnClickListener(new ClickListener(position));
        return view;
    }

    public void setListData(List<VedioDetailInfo> list){
        items = list;
    }

    public class ClickListener implements View.OnClickListener {
        private final int position;
        public Activity activity;
        public ClickListener(int position) {
            this.position = position;
            // The context is cast to Activity, so this adapter needs an Activity context.
            this.activity = (Activity)context;
        }

        @Override
        public void onClick(View v) {
            if (isEditModel()) {
                toggleSelection(position);
                notifyDataSetChanged();
            } else {
                VedioBaseInfo vodInfo = items.get(position);
                // The detail button opens VODDetailActivity for VOD and LINK_VOD, and
                // ChannelDetailActivity for every other type, including SCHEDULE and
                // LINK_VOD_CHILD.
                if (v.getId() == R.id.list_item_btn_detail) {
                    Intent intent;
                    switch (vodInfo.getType()) {
                        case VOD:
                        case LINK_VOD:
                            intent = new Intent(context, VODDetailActivity.class);
                            intent.putExtra("vodInfo", vodInfo);
                            break;
                        default:
                            intent = new Intent(context, ChannelDetailActivity.class);
                            intent.putExtra("channelInfo", vodInfo);
                            break;
                    }
                    context.startActivity(intent);
                } else {
                    // A row click starts PlayerActivity with the item under PARM_VEDIO and passes
                    // ContinueType.SHOWCONFIMCONTINUE as continueTag.
                    Intent intent = new Intent(context, PlayerActivity.class);
                    intent.putExtra("PARM_VEDIO", vodInfo);
                    intent.putExtra("continueTag", ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Deletes one favourite after confirmation, independently of the edit-mode selection.
     */
    public class LongClickListener implements View.OnLongClickListener{
        private final int position;
       public LongClickListener(int position) { this.position = position; }

        @Override
        public boolean onLongClick(View v) {
            AlertDialog mAlertDialog = DialogHelper.createAlertDialog(context, new CommonDialog.ButtonListener() {
                @Override
                public void leftBtnClick(DialogInterface dialog) {
                    // The item is looked up when the left button is pressed, not when the dialog
                    // was opened.
                    final VedioDetailInfo item = items.get(position);

                    if (item != null) {
                        // Only a successful response removes the item locally; a failure leaves
                        // the list unchanged and shows a toast.
                        new FavoriteRetrofitRequest(UserAction.DELETE, null, item).request(new IRequest.RequestCallback() {
                            @Override
                            public void failure(IRequest request, Throwable error) {
                                Toast.makeText(context, context.getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void success(IRequest request) {
                                Toast.makeText(context, context.getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                                // Removes the entry itself, which stays correct even if the list
                                // changed while the request was pending.
                                items.remove(item);
                                countHandler.sendEmptyMessage(items.size());
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.delete_fail), Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes right after the request is sent, before its result
                    // arrives.
                    dialog.cancel();
                }

                @Override
                public void rightBtnClick(DialogInterface dialog) {
                    dialog.cancel();
                }
            });

            mAlertDialog.setMessage(context.getResources().getString(R.string.delete));
            mAlertDialog.show();
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }
    }
}
