/*
 * Lists offline download tasks from OfflineTaskManager, together with free storage and the total
 * size of the downloads, and offers an edit mode for selecting and deleting rows. The adapter is
 * given the edit bar and refreshHandler. While the activity is resumed, the handler re-runs itself
 * every second to refresh the size texts and rebind rows whose download state changed. onResume
 * starts this loop and onPause stops it. A message with what 0 leaves edit mode and reloads the
 * list.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.DownloadListAdapter;
import app.dialog.AppPreferences;
import app.dialog.OfflineTaskManager;
import app.report.DownloadRecord;
import cn.drarito.mobile.tv.utils.StringUtils;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.base.util.StorageQueryUtil;
import cn.drarito.mobile.tv.R;

import com.jaldelio.playProxy.OfflineTaskStatus;

import java.util.List;
import java.util.Locale;

import handler.SafeHandler;

public class DownloadListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Same value as the literal -666 case in refreshHandler.
	 */
	public static final int MSG_REFRESH = -666;
	public DownloadListAdapter adapter;
	public ListView listView;
	public TextView titleText;
	public TextView noDataText;
	/**
	 * The handler indexes this list by row position; it is replaced only when a reload returns a
	 * non-empty list.
	 */
	public List<DownloadRecord> downloadTasks;

	private void bindTitleBar() {
		findViewById(R.id.title_back).setVisibility(View.VISIBLE);
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.download_edit).setOnClickListener(this);
	}

	private void bindViews() {
		listView = findViewById(R.id.myfavorite_content_viewpager_list);
		titleText = findViewById(R.id.my_tv_title_txt);
		noDataText = findViewById(R.id.download_nodata);
	}

	private void loadTasks() {
		List<DownloadRecord> allTask = OfflineTaskManager.getManager(this).getAllTask();
		// An empty result leaves the adapter's previous data in place.
		if (!StringUtils.isEmpty(allTask)) {
			adapter.setListData(allTask);
			downloadTasks = allTask;
			listView.setAdapter(adapter);
		}
	}

	private void refreshStorageInfo() {
		((TextView) findViewById(R.id.freeText)).setText(String.format(Locale.ENGLISH,
				getString(R.string.free_size_txt), StorageQueryUtil.queryFreeSize()));

		List<DownloadRecord> allTask = OfflineTaskManager.getManager(this).getAllTask();
		if (!StringUtils.isEmpty(allTask)) {
			// Uses the adapter's current count, which in onResume is read before loadTasks
			// refreshes the data.
			findViewById(R.id.download_edit).setVisibility(
					adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
			float fileSize = 0;
			for (DownloadRecord downloadRecord : allTask) {
				// Sizes are summed by the chosen bitrate: 0 eco, 1 SD, 2 HD, and any other index
				// adds nothing. For example, an eco task of 100 plus an HD task of 300 gives 400,
				// formatted with base 1000.
				switch (downloadRecord.getBitrateIndex()) {
				case 0:
					fileSize += downloadRecord.getEcoSize();
					break;
				case 1:
					fileSize += downloadRecord.getSdSize();
					break;
				case 2:
					fileSize += downloadRecord.getHdSize();
					break;

				}
			}
			((TextView) findViewById(R.id.fileText)).setText(String.format(Locale.ENGLISH,
					getString(R.string.file_size_txt), StorageQueryUtil.getUnit(fileSize, 1000)));
		} else {
			((TextView) findViewById(R.id.fileText)).setText(String.format(Locale.ENGLISH,
					getString(R.string.file_size_txt), StorageQueryUtil.getUnit(0, 1000)));
			noDataText.setVisibility(View.VISIBLE);
			findViewById(R.id.download_edit).setVisibility(View.GONE);
		}
	}

	/**
	 * Picks bars and icon from the requested mode, then applies that mode to the adapter.
	 */
	private void updateEditMode(boolean isEditModel) {

		if (!isEditModel) {
			((ImageView) findViewById(R.id.download_edit)).setImageResource(R.drawable.btn_edit);
			findViewById(R.id.editBar).setVisibility(View.GONE);
			findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
		} else {
			((ImageView) findViewById(R.id.download_edit)).setImageResource(R.drawable.btn_cancel);
			findViewById(R.id.editBar).setVisibility(View.VISIBLE);
			findViewById(R.id.bottomBar).setVisibility(View.GONE);
		}
		adapter.setEditModel(isEditModel);
		// The edit button stays hidden when there are no rows to edit.
		findViewById(R.id.download_edit).setVisibility(
				adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.title_back) {
			finish();
		} else if (i == R.id.btn_select_all) {
			adapter.selectAll();
		} else if (i == R.id.btn_delete) {
			adapter.delete(true);
		} else if (i == R.id.download_edit) {
			updateEditMode(!adapter.isEditModel());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_list);
		bindViews();
		bindTitleBar();
		// This list is handed to the adapter and is the one the refresh handler indexes.
		downloadTasks = OfflineTaskManager.getManager(this).getAllTask();
		adapter = new DownloadListAdapter(this, downloadTasks, findViewById(R.id.editBar), refreshHandler);
		titleText.setText(getString(R.string.title_download));

		// Warns when on mobile data while the wifi-only preference is on.
		if (NetUtil.isMobileConnected(this)
				&& AppPreferences.getInstance(this).getBooleanSP("wifi_only_key", false)) {
			Toast.makeText(this, R.string.wifi_only_tips, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshStorageInfo();
		loadTasks();
		// Removing first keeps repeated resumes from stacking parallel one-second loops.
		refreshHandler.removeMessages(MSG_REFRESH);
		refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		refreshHandler.removeMessages(MSG_REFRESH);
	}

	/**
	 * 描述：下载列表界面刷新。
	 */
	public SafeHandler refreshHandler = new SafeHandler(new Handler.Callback() {
		// The last row index seen running, kept between ticks, so that row can be redrawn once
		// more after it finishes.
		private int playingPosition = -1;
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {// 正在看,可删除,立即观看，正在下载,等待下载
			case -666:
				refreshStorageInfo();
				if (listView != null) {
					int firstVisibleIndex = listView.getFirstVisiblePosition();
					int lastVisibleIndex = listView.getLastVisiblePosition();
					// First pass: if the previously running row is now finished and still visible,
					// rebind its existing view through the adapter.
					for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
						try {
							DownloadRecord downloadRecord = downloadTasks.get(i);
							if (playingPosition == i && //之前的播放项
									downloadRecord.getTask().getStatus() == OfflineTaskStatus.finished) {
								if(playingPosition>=firstVisibleIndex&&
										playingPosition<=lastVisibleIndex){
									// Child index is relative to the first visible row. For
									// example, with first visible 5 and position 7, the child
									// index is 2.
									int index = playingPosition-firstVisibleIndex;
									View view = listView.getChildAt(index);
									adapter.getView(playingPosition, view, null);
								}
							}
						} catch (Exception e) {}
					}
					// Second pass: for each running row, redraw the row recorded before it, then
					// record this row. Per-row exceptions, such as an index past a shrunken list,
					// are swallowed.
					for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {// 从第一个可视，到最后一个可视
						try {
							DownloadRecord downloadRecord = downloadTasks.get(i);
							if (downloadRecord.getTask().getStatus() == OfflineTaskStatus.running) {
								if(playingPosition>=firstVisibleIndex&&
										playingPosition<=lastVisibleIndex){
									int index = playingPosition-firstVisibleIndex;
									View view = listView.getChildAt(index);
									adapter.getView(playingPosition, view, null);
								}
								playingPosition = i;
							}

						} catch (Exception e) {}
					}
					// Reposts only inside the listView check, so the loop stops if the list view
					// is null.
					refreshHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000); // 每隔1秒，动态刷新
				}
				break;
			// Leaves edit mode, then reloads sizes and tasks.
			case 0:
				noDataText.setVisibility(View.VISIBLE);
				updateEditMode(false);
				refreshStorageInfo();
				loadTasks();
				return true;
			default:
				refreshStorageInfo();
			}
			return false;
		}

	});

}
