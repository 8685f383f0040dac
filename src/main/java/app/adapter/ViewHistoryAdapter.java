/*
 * Shows the user's viewing history as a list with two modes. In normal mode, tapping a row plays
 * the video, and tapping its detail button opens a VOD or channel detail screen; in edit mode,
 * taps toggle the row's selection through the inherited selection state. Deleting the selected
 * rows sends one server DELETE request per entry and removes them locally at once, while a
 * long-press deletes a single row only after the server succeeds. After each removal the remaining
 * count goes to the shared SafeHandler as the message code, and the list is redrawn.
 */
package app.adapter;

import android.annotation.SuppressLint;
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

import time.DateFormats;
import app.dialog.DialogHelper;
import app.dialog2.CommonDialog;
import handler.SafeHandler;
import com.bumptech.glide.Glide;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;

import com.iptv.mpt.mm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 历史记录列表: 播放和编辑
 */
public class ViewHistoryAdapter extends SelectableListAdapter{
	private final LayoutInflater inflater;
	/**
	 * Receives the number of remaining history entries as the message code after every deletion.
	 */
	private final SafeHandler updateHandler;
	/**
	 * Held by reference, so deletions here change the caller's list too.
	 */
	private List<ViewHistoryInfo> listData;

	public ViewHistoryAdapter(Context context, List<ViewHistoryInfo> listData, View rootBar,SafeHandler updateHandler) {
        super(context,rootBar);
		this.listData = listData;
		this.updateHandler = updateHandler;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void deleteTasks(Set<Integer> selectedSet) {
		// selectedSet holds list positions; all entries are gathered before anything is removed,
		// because removing by index inside the loop would shift the later positions onto the wrong
		// items.
		List<ViewHistoryInfo> deleteList = new ArrayList<ViewHistoryInfo>(selectedSet.size());
		for (int index : selectedSet) {
			deleteList.add(listData.get(index));
		}
		
		// One callback serves every request: success does nothing and failure only prints, so the
		// local list is changed whatever the server answers.
		IRequest.RequestCallback callBack = new IRequest.RequestCallback() {
			
			@Override
			public void success(IRequest request) {
			}
			
			@Override
			public void failure(IRequest request, Throwable error) {
				System.out.println("delete server view history failure");
			}
		};

		// Requests go out one at a time with a 20 ms pause between them; an interrupt during the
		// pause is printed and the loop goes on.
		for (ViewHistoryInfo info : deleteList) {
			new ViewHistoryRetrofitRequest(
					UserAction.DELETE, null, info.getVideoInfo(), 0).request(callBack);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// removeAll drops every element equal to one in deleteList.
		listData.removeAll(deleteList);
		updateHandler.sendEmptyMessage(listData.size());
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {

		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("SetTextI18n")
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View itemView;
		// A new row looks up its child views once into a holder; recycled rows get the same holder
		// back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			itemView = inflater.inflate(R.layout.history_list_item_new, null);
			viewHolder.imageView = itemView.findViewById(R.id.list_item_img);
			viewHolder.checkBox = itemView.findViewById(R.id.check);

			viewHolder.nameText = itemView.findViewById(R.id.history_item_name);
			viewHolder.platformText = itemView.findViewById(R.id.history_item_platform_txt);
			viewHolder.recordText = itemView.findViewById(R.id.history_item_record_txt);
			viewHolder.timeText = itemView.findViewById(R.id.history_item_time);

            viewHolder.detailButton = itemView.findViewById(R.id.history_detail_btn);
			// The image frame's original layout params are saved at inflation so the default
			// branch can restore them after a recycled row was resized for a VOD-like item.
			viewHolder.imageFrameParams = ((View) viewHolder.imageView.getParent()).getLayoutParams();
			
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			itemView = convertView;
		}
        ViewHistoryInfo info = listData.get(position);
        VedioDetailInfo Videoinfo = info.getVideoInfo();
        //VOD缩略图尺寸特殊处理
        VedioType type = Videoinfo.getType();
        // VOD-like types get a portrait frame placed right of the checkbox, and other types get
        // their saved params back; this matters because one row view may be reused across types.
        switch (type){
            case VOD:
            case LINK_VOD:
            case SCHEDULE:
            case LINK_VOD_CHILD:
                FrameLayout viewParent = (FrameLayout) viewHolder.imageView.getParent();
                int imgViewWidth = (int) context.getResources().getDimension(R.dimen.vod_img_banner_width);
                // The height is 1.2 times the width, so a 100 px width gives a 120 px tall frame.
                int imgViewHeight = (int) (imgViewWidth * 1.2);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgViewWidth, imgViewHeight);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.check);
                viewParent.setLayoutParams(layoutParams);
                break;
            default:
                ((View) viewHolder.imageView.getParent()).setLayoutParams(viewHolder.imageFrameParams);
                break;
        }

        String imageUrl = Videoinfo.getImageUrl();
        if (!StringUtils.isEmpty(imageUrl)) {
            Glide.with(context)
                    .load(imageUrl)
                    .into(viewHolder.imageView);
        } else {
            // Clearing the image when there is no URL stops a recycled row from showing the
            // previous item's thumbnail.
            Glide.with(context).clear(viewHolder.imageView);
        }
        if (isEditModel()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox is set from the selected positions on every bind, so it stays correct
            // when rows are recycled.
            viewHolder.checkBox.setChecked(selectedPositions.contains(position));
            viewHolder.detailButton.setVisibility(View.GONE);
        }else {
            viewHolder.detailButton.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        viewHolder.platformText.setText(String.format("Platform:%1$s",info.getPlatform()));
        int time = info.getBookmark();
        // Negative bookmarks are clamped to 0, which the formatter shows as "00:00:00".
        time = time < 0 ? 0 : time;
        // Live, virtual live and COD names get the channel number in front when it is present,
        // e.g. number "12" and name "News" give "12 News".
        if (Videoinfo.getType() == VedioType.LIVE
                ||Videoinfo.getType() == VedioType.VIRTUAL_LIVE
                ||Videoinfo.getType() == VedioType.COD) {

            if (Videoinfo.getNumber() != null) {
                viewHolder.nameText.setText(Videoinfo.getNumber()+" "+Videoinfo.getName());
            }else{
                viewHolder.nameText.setText(Videoinfo.getName());
            }
        }else {
            viewHolder.nameText.setText(Videoinfo.getName());
        }
        viewHolder.detailButton.setOnClickListener(new ItemClickListener(position));
        // The record line shows when the type's TYPE field equals VOD's; the link VOD types also
        // put the bookmark index first, e.g. index 3 and 125 s give "Viewing Records:3 00:02:05".
        if (Videoinfo.getType().TYPE == VedioType.VOD.TYPE){
            viewHolder.recordText.setVisibility(View.VISIBLE);
            if (Videoinfo.getType() == VedioType.LINK_VOD || Videoinfo.getType() ==VedioType.LINK_VOD_CHILD) {
                viewHolder.recordText.setText(String.format("Viewing Records:%1$s",info.getBookmarkIndex()+" "+secondToTimeFormat(time)));
            } else {
                viewHolder.recordText.setText(String.format("Viewing Records:%1$s",secondToTimeFormat(time)));
            }
        }else {
            viewHolder.recordText.setVisibility(View.GONE);
        }

        viewHolder.timeText.setText(DateFormats.yyyy_MM_dd_HH_mm_ss().format(info.getViewTime()));

        // Listeners are rebuilt on every bind with the current position, so a recycled row acts on
        // the item it now shows.
        itemView.setOnLongClickListener(new ItemLongClickListener(position));
        itemView.setOnClickListener(new ItemClickListener(position));
		return itemView;
	}
	
	/**
	 * One listener class serves both the whole row and the detail button; in normal mode it picks
	 * the action by the clicked view's id, and only history_list_item and history_detail_btn lead
	 * to an action.
	 */
	public class ItemClickListener implements android.view.View.OnClickListener {

		private final int position;
		
		public ItemClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {

			if (isEditModel()) {
				toggleSelection(position);
				notifyDataSetChanged();
			}else {
				int viewId = v.getId();
	            ViewHistoryInfo info = listData.get(position);
	            if (info != null) {
					if (viewId == R.id.history_list_item) {
						// The row click plays the video and passes the tag that asks whether to
						// continue from the saved position.
						Intent playIntent = new Intent(context, PlayerActivity.class);
						playIntent.putExtra("PARM_VEDIO", info.getVideoInfo());

						playIntent.putExtra("continueTag", ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
						context.startActivity(playIntent);
					}else if (viewId == R.id.history_detail_btn) {
						VedioBaseInfo Videoinfo = info.getVideoInfo();

						Intent intent = null;
						// VOD and link VOD types open the VOD detail screen under "vodInfo"; every
						// other type, SCHEDULE included, opens the channel detail screen under
						// "channelInfo".
						switch (Videoinfo.getType()){
							case VOD:
							case LINK_VOD:
							case LINK_VOD_CHILD:
								intent = new Intent(context,  VODDetailActivity.class);
								intent.putExtra("vodInfo", Videoinfo);
								break;

							default:
								intent = new Intent(context,  ChannelDetailActivity.class);
								intent.putExtra("channelInfo", Videoinfo);
								break;
						}
						context.startActivity(intent);
					}
				}else {
					Toast.makeText(context, R.string.not_exist, Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * A long-press asks for confirmation before deleting one entry, and returning true consumes
	 * the press so no click follows it.
	 */
	public  class ItemLongClickListener implements android.view.View.OnLongClickListener{
		private final int position;

		public ItemLongClickListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {

			AlertDialog alertDialog = DialogHelper.createAlertDialog(context, new CommonDialog.ButtonListener() {

                        @Override
                        public void leftBtnClick(DialogInterface dialog) {
                            // Unlike deleteTasks, the row is removed locally only after the server
                            // reports success. It is removed by the entry looked up when the user
                            // confirmed.
                            final ViewHistoryInfo info = listData.get(position);
                            // A null entry only shows the failure toast; in both cases the dialog
                            // closes at once without waiting for the request.
                            if (info != null) {
                                new ViewHistoryRetrofitRequest(UserAction.DELETE,
                                        null,
                                        info.getVideoInfo(),
                                        0)
                                        .request(new IRequest.RequestCallback() {
                                            @Override
                                            public void failure(IRequest request, Throwable error) {
                                                Toast.makeText(context, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void success(IRequest request) {
                                                Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                                listData.remove(info);
                                                updateHandler.sendEmptyMessage(listData.size());
                                                ViewHistoryAdapter.this.notifyDataSetChanged();
                                            }
                                        });
                            } else {
                                Toast.makeText(context, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                            }
							dialog.cancel();
						}
						
						@Override
						public void rightBtnClick(DialogInterface dialog) {
							dialog.cancel();
						}
					});
			alertDialog.setMessage(context.getResources().getString(R.string.delete));
			alertDialog.show();
			return true;
		}

	}

	/**
	 * Caches a row's child views, plus the image frame's original layout params, so rebinding
	 * skips findViewById.
	 */
	public static class ViewHolder {
		public CheckBox checkBox;
		public ImageView imageView;
		public TextView nameText;
		public TextView platformText;
		public TextView recordText;
		public TextView timeText;
		public ImageView detailButton;
		public ViewGroup.LayoutParams imageFrameParams;
	}
	
	/**
	 * Builds hh:mm:ss and pads any part below 10 with a zero; 3725 gives "01:02:05", and hours
	 * above 9 are printed as they are, so 36000 gives "10:00:00". When no seconds are left after
	 * the whole hours, "00:00" is written directly. Callers in this class clamp the input to 0
	 * first.
	 */
	public String secondToTimeFormat(int seconds) {
    	StringBuilder builder = new StringBuilder();
        int time = seconds;
        int hour = time / 3600;
        if (hour == 0) {
        	builder.append("00:");
		}else if(hour > 9){
			builder.append(hour);
			builder.append(":");
		}else {
			builder.append("0");
			builder.append(hour);
			builder.append(":");
		}
        time = time%3600;

        if (time != 0) {
        	int min = time / 60;
        	if (min == 0) {
        		builder.append("00:");
			}else if(min > 9){
				builder.append(min);
				builder.append(":");
        	}else {
				builder.append("0");
				builder.append(min);
				builder.append(":");
			}
            
            time = time % 60;
            if (time > 9) {
				builder.append(time);
			}else {
				builder.append("0");
				builder.append(time);
			}
            
		}else {
			builder.append("00:");
			builder.append("00");
		}
        return builder.toString();
    }

	/**
	 * Only swaps the list reference; rows change on screen once notifyDataSetChanged runs.
	 */
	public void setListData(List<ViewHistoryInfo> arrayList) {
		listData = arrayList;
		
	}
	
	/**
	 * Returns the adapter's live list as a raw List, not a copy.
	 */
	public static List getHistoryList(ViewHistoryAdapter adapter) {
		return adapter.listData;
	}
	
	/**
	 * Returns the same handler the adapter signals after each deletion.
	 */
	public static SafeHandler getUpdateHandler(ViewHistoryAdapter adapter) {
		return adapter.updateHandler;
	}
}
