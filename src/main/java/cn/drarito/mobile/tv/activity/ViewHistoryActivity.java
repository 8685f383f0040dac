/*
 * Shows the user's viewing history in a list that can be switched into an edit mode. onCreate
 * binds the views and builds the adapter over historyList. Each onResume queries the history when
 * logged in; when logged out, only the first resume asks the user to log in. The query callback
 * replaces historyList, sometimes dropping VOD and LINK_VOD entries, then rebinds the adapter and
 * shows or hides the empty text and the edit button. The retry and edit clicks check login first
 * and open the login flow when the user is logged out.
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
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.framework.vedio.enums.DataType;
import cn.drarito.framework.vedio.enums.UserAction;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.mobile.tv.R;

import app.adapter.ViewHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

import cn.drarito.mobile.tv.utils.StringUtils;

import app.dialog.DialogHelper;

import app.dialog2.LoginDialog;

import handler.SafeHandler;

public class ViewHistoryActivity extends BaseActivity implements View.OnClickListener {

    public ViewHistoryAdapter adapter;
    public ListView         historyListView;
    public TextView         titleText;                          // 标题显示
    public LinearLayout   loadingView;                          // 加载
    public View             retryView;                          // 重试界面
    public TextView         noDataText;                         // 空数据提示
    private List<ViewHistoryInfo> historyList = new ArrayList<ViewHistoryInfo>();
    /**
     * Cleared on the first logged-out resume, so later resumes while still logged out do not open
     * the login dialog again.
     */
    private boolean         firstLoad   = true;                 // 第一次加载标记
    /**
     * Passed to the adapter in onCreate; a message whose what is 0 shows the empty text and turns
     * edit mode off.
     */
    public SafeHandler handler = new SafeHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                noDataText.setVisibility(View.VISIBLE);
                updateEditMode(false);
            }
            return false;
        }
    });

    @Override
    public void finish() {
        super.finish();
        // Called on every exit path, including the back button, so the slide-out animation always
        // plays.
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }

    /** 绑定点击事件 */
    private void bindClickListeners() {
        findViewById(R.id.title_back).setVisibility(View.VISIBLE);
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.title_edit).setOnClickListener(this);
        // The retry view is handled in onClick's retry branch.
        retryView.setOnClickListener(this);
    }

    /** 绑定 */
    private void bindViews() {
        historyListView = ((ListView) findViewById(R.id.myfavorite_content_viewpager_list));
        titleText = findViewById(R.id.my_tv_title_txt);
        loadingView = findViewById(R.id.itv_loading);
        retryView = findViewById(R.id.myfavorite_content_viewpager_try);
        noDataText = findViewById(R.id.myfavorite_no_data);
        titleText.setText(getString(R.string.title_viewhistory));
    }

    /** 获取观看历史 */
    private void loadHistory() {
        loadingView.setVisibility(View.VISIBLE);
        // The loading view stays visible until success or failure hides it.
        ViewHistoryRetrofitRequest viewHistoryRequest = new ViewHistoryRetrofitRequest(UserAction.QUERY, DataType.ALL, null, 0);
        viewHistoryRequest.request(new IRequest.RequestCallback() {

            @Override
            public void success(IRequest request) {
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);
                List<ViewHistoryInfo> list = ((ViewHistoryRetrofitRequest) request).getHistoryList();
                //过滤
                if (!StringUtils.isEmpty(list)) {
                    noDataText.setVisibility(View.GONE);
                    // If ROOT_VOD_ID is set and is not "-1", the whole list is kept. Otherwise VOD
                    // and LINK_VOD entries are removed: with "-1" and three entries, two of them
                    // VOD, one entry is shown.
                    String rootType = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_VOD_ID");
                    if (!StringUtils.isEmpty(rootType)&& !rootType.equals("-1")) {
                        // The adapter receives this same list object below.
                        historyList = list;
                    }else {
                        // 重新加载时不重复添加旧数据
                        historyList = new ArrayList<ViewHistoryInfo>();
                        for (ViewHistoryInfo vodInfo : list) {
                            if (vodInfo.getType() != VedioType.VOD && vodInfo.getType() != VedioType.LINK_VOD) {
                                historyList.add(vodInfo);
                            }
                        }
                    }

                    if (!StringUtils.isEmpty(historyList)) {
                        adapter.setListData(historyList);
                        historyListView.setAdapter(adapter);
                        // getCount is read after setListData, so the edit button hides when the
                        // adapter reports no items.
                        findViewById(R.id.title_edit).setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
                    } else {
                        adapter.setListData(historyList);
                        historyListView.setAdapter(adapter);
                        noDataText.setVisibility(View.VISIBLE);
                        findViewById(R.id.title_edit).setVisibility(View.GONE);
                    }
                } else {
                    // A new empty list clears whatever the adapter showed from the last load.
                    historyList = new ArrayList<ViewHistoryInfo>();
                    adapter.setListData(historyList);
                    historyListView.setAdapter(adapter);
                    noDataText.setVisibility(View.VISIBLE);
                    findViewById(R.id.title_edit).setVisibility(View.GONE);

                }
            }

            @Override
            public void failure(IRequest request, Throwable error) {
                // Failure keeps the current list and shows the retry view; clicking it queries
                // again.
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_back) {
            this.finish();
        } else if (id == R.id.myfavorite_content_viewpager_try) { // 重试
            // Hidden before the login check; requestLogin shows it again when the user is not
            // logged in.
            retryView.setVisibility(View.GONE);
            if (ItvContext.isLogin()) {
                loadHistory();
            } else {
                requestLogin();
            }
        } else if (id == R.id.title_edit) { // 编辑
            if (ItvContext.isLogin()) {
                // Flips the adapter's current mode.
                updateEditMode(!adapter.isEditModel());
            } else {
                requestLogin();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myfavorite_layout);
        bindViews();
        bindClickListeners();
        // Must be built before onResume, because loadHistory calls the adapter; it starts on the
        // empty historyList and gets the edit bar and the handler.
        adapter = new ViewHistoryAdapter(this, historyList, findViewById(R.id.editBar), handler);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume while logged in, so the list is refreshed when the user returns
        // to this screen.
        if (ItvContext.isLogin()) {
            loadHistory();
        } else if (firstLoad) {
            firstLoad = false;
            requestLogin();
        }

    }

    private void requestLogin() {
        // Shown first, so the user can try again if the login dialog is dismissed.
        retryView.setVisibility(View.VISIBLE);
        showLoginDialog(new LoginDialog.LoginCallback() {
            @Override
            public void success() {
                // Loads the history once login succeeds.
                loadHistory(); // 前面已登录的这里也尝试加载一下
            }

            @Override
            public void failure(Throwable error) {
                // Retry restarts the whole login flow; cancel does nothing, which leaves the retry
                // view visible.
                DialogHelper.showNetErrorDialog(ViewHistoryActivity.this, error.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String message) {
                        requestLogin();
                    }

                    @Override
                    public void cancel(String message) {
                    }
                });
            }

        }, false);
    }

    /** 更新编辑模式 */
    private void updateEditMode(boolean isEdit) {
        // 处理若显示“完成”，则恢复为编辑
        ImageView img_edit = findViewById(R.id.title_edit);
        // The icon and edit bar follow the mode before setEditModel runs: while editing, the edit
        // icon returns and the bar hides; otherwise the cancel icon and the bar are shown.
        if (adapter.isEditModel()) {
            img_edit.setImageResource(R.drawable.btn_edit);
            findViewById(R.id.editBar).setVisibility(View.GONE);
        } else {
            img_edit.setImageResource(R.drawable.btn_cancel);
            findViewById(R.id.editBar).setVisibility(View.VISIBLE);
        }
        adapter.setEditModel(isEdit);
        // 没有数据时隐藏编辑按钮
        findViewById(R.id.title_edit).setVisibility((adapter.getCount() == 0 ? View.GONE : View.VISIBLE));
    }
}
