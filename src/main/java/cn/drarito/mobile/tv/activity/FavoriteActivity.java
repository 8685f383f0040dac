/*
 * Lists the signed-in user's favourites. Every onResume reloads them through
 * FavoriteRetrofitRequest when logged in. When logged out, the login flow opens only on the first
 * resume, and a successful login triggers the load. The loaded list may be filtered, then handed
 * to FavoriteListAdapter. The adapter also receives the edit bar and handler, and handler message
 * 0 shows the no-data text and leaves edit mode.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.framework.vedio.enums.DataType;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.StringUtils;

import app.adapter.FavoriteListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.dialog.DialogHelper;

import app.dialog2.LoginDialog;

import handler.SafeHandler;

public class FavoriteActivity extends BaseActivity implements View.OnClickListener {

	public ListView listView;
	public TextView titleText, noDataText;
	public View emptyView;
	public LinearLayout loadingLayout;
	public FavoriteListAdapter adapter;
	private View editBar;
	private List<VedioDetailInfo> favList = new ArrayList<>();
	/**
	 * Keeps later resumes while logged out from reopening the login dialog; the retry area and the
	 * edit icon can still start the login flow.
	 */
	private boolean firstResume = true;
	public SafeHandler handler = new SafeHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				noDataText.setVisibility(View.VISIBLE);
				setEditMode(false);
				break;

			}

			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfavorite_layout);
		initViews();
		bindClickListeners();
		// The adapter starts with the empty favList; loadFavorites later passes it the loaded list
		// through setListData.
		adapter = new FavoriteListAdapter(this, favList, findViewById(R.id.editBar), handler);
	}

	private void bindClickListeners() {
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.title_edit).setOnClickListener(this);
	}

	private void initViews() {
		listView = findViewById(R.id.myfavorite_content_viewpager_list);

		titleText = findViewById(R.id.my_tv_title_txt);
		loadingLayout = findViewById(R.id.itv_loading);
		emptyView = findViewById(R.id.myfavorite_content_viewpager_try);
		noDataText = findViewById(R.id.myfavorite_no_data);
		emptyView.setOnClickListener(this);
		editBar = findViewById(R.id.editBar);

	}

	@Override
	public void onResume() {
		super.onResume();

		if (ItvContext.isLogin()) {
			// Reloading on each resume makes the list show changes made elsewhere while this
			// screen was hidden.
			loadFavorites();
		} else {
			if (firstResume) {
				firstResume = false;
				showLoginFlow();
			}
		}
	}

	private void loadFavorites() {
		loadingLayout.setVisibility(View.VISIBLE);
		FavoriteRetrofitRequest request = new FavoriteRetrofitRequest(UserAction.QUERY, DataType.ALL, null);
		request.request(new IRequest.RequestCallback() {
			@Override
			public void failure(IRequest request, Throwable e) {
				loadingLayout.setVisibility(View.GONE);
				// The empty view is the clickable retry area handled in onClick.
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void success(IRequest request) {
				loadingLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				List<VedioDetailInfo> playList = ((FavoriteRetrofitRequest) request).getFavList();
				if (!StringUtils.isEmpty(playList)) {
					noDataText.setVisibility(View.GONE);
					String rootVodId = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
					// An empty or "-1" root VOD parameter means VOD and LINK_VOD favourites are
					// dropped and the rest are kept.
					if (StringUtils.isEmpty(rootVodId) || rootVodId.equals("-1")) {
						// Without a VOD root only non-VOD favourites are listed
						favList.clear();
						for (VedioDetailInfo vodInfo : playList) {
							if (vodInfo.getType() != VedioType.VOD && vodInfo.getType() != VedioType.LINK_VOD) {
								favList.add(vodInfo);
							}
						}
					}else{
						// Takes the response list itself instead of copying it into the existing
						// favList.
						favList = playList;
					}
					if (!StringUtils.isEmpty(favList)) {
						adapter.setListData(favList);
						listView.setAdapter(adapter);
						// The edit icon is shown only when the adapter has rows.
						findViewById(R.id.title_edit).setVisibility(
								adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
					} else {
						noDataText.setVisibility(View.VISIBLE);
						findViewById(R.id.title_edit).setVisibility(View.GONE);
					}
				} else {
					noDataText.setVisibility(View.VISIBLE);
					findViewById(R.id.title_edit).setVisibility(View.GONE);
				}
			}
		});
	}
	private void showLoginFlow() {
		emptyView.setVisibility(View.VISIBLE);
		showLoginDialog(new LoginDialog.LoginCallback() {
			@Override
			public void failure(Throwable e) {
				DialogHelper.showNetErrorDialog(FavoriteActivity.this, e.getMessage(), new DialogHelper.DialogCallback() {
					@Override
					public void retry(String retryTag) {
						// Retrying restarts the whole login flow. Cancel does nothing, which
						// leaves the empty view visible for a later tap.
						showLoginFlow();
					}

					@Override
					public void cancel(String retryTag) {
					}
				});
			}

			@Override
			public void success() {
				loadFavorites();
			}
		}, false);
	}

	
	/**
	 * The icon and bar are chosen from the adapter's mode before the change: leaving edit mode
	 * shows the edit icon and hides the bar, and entering it shows the cancel icon and the bar.
	 */
	private void setEditMode(boolean isEdit) {
		ImageView editIcon = findViewById(R.id.title_edit);
		if (adapter.isEditModel()) {
			editIcon.setImageResource(R.drawable.btn_edit);
			editBar.setVisibility(View.GONE);
		} else {
			editIcon.setImageResource(R.drawable.btn_cancel);
			editBar.setVisibility(View.VISIBLE);
		}
		adapter.setEditModel(isEdit);
		findViewById(R.id.title_edit).setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_back) {
			finish();
		} else if (id == R.id.myfavorite_content_viewpager_try) {
			emptyView.setVisibility(View.GONE);
			if (ItvContext.isLogin()) {
				loadFavorites();
			} else {
				showLoginFlow();
			}
		} else if (id == R.id.title_edit) {
			// Edit mode needs a login; without one, the tap starts the login flow instead.
			if (ItvContext.isLogin()) {
				setEditMode(!adapter.isEditModel());
			} else {
				showLoginFlow();
			}
		}
	}

}
