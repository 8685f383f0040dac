/*
 * Search screen for videos: on open it loads a hot catalog through VedioListDAO, and the search
 * button or the Enter key sends the typed keyword as a SearchRetrofitRequest. Both paths show
 * results with a ChannelListAdapter and share one click handler that opens PlayerActivity with the
 * tapped video. The callbacks switch between the loading, retry, no-data and result views. Retry
 * repeats the hot load while no keyword is stored and otherwise repeats the last search. As an
 * autocomplete callback it copies a chosen suggestion into the input and dismisses the popup.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.SearchRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import app.adapter.AutoCompleteAdapter;
import app.adapter.ChannelListAdapter;

import java.util.List;

public class SearchActivity extends BaseActivity implements AutoCompleteAdapter.ItemClickCallback {

    private EditText keywordInput;
    private View retryView;
    private View noDataView;
    /**
     * Refers to this activity for toasts, adapters and intents built inside anonymous callbacks,
     * where this would mean the callback object.
     */
    private Context context = this;
    /**
     * Page sent with every search; this class's code leaves it at 1, so each search asks for the
     * first page.
     */
    private int page = 1;
    /**
     * Number of results requested per search page.
     */
    private static final int PAGE_SIZE = 50;
    private ListView resultListView;
    private String keyword;
    private ItvLoadingView loadingView;
    private PopupWindow popupWindow;

    @Override
    public void finish() {
        super.finish();
        //关闭窗体动画显示
        this.overridePendingTransition(R.anim.sliding_right_in,R.anim.sliding_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        // Views are bound first because bindListeners and loadHotVideos use retryView,
        // keywordInput and loadingView.
        bindViews();
        bindListeners();
        loadHotVideos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void bindListeners() {


        ((ImageView) findViewById(R.id.search_action)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is kept in the field so a retry can repeat this search; empty input
                // shows a toast and sends no request.
                keyword = keywordInput.getText().toString();
                if (TextUtils.isEmpty(keyword)){
                    Toast.makeText(context, getString(R.string.search_keyword_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                searchVideos(keyword, page);
            }
        });

        retryView.setOnClickListener(this::onRetryClick);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        keywordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

              return false;
            }
        });
        // Enter in the input runs the same check and search as the search button.
        keywordInput.setOnKeyListener(this::onKeyPressed);

        ((ImageView) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both can be null, for example when no view holds focus; the keyboard can only be hidden
        // through a focused view's window token.
        if(imm!= null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void loadHotVideos() {
        GroupInfo groupInfo = new GroupInfo();
        // The catalog id comes from a configuration parameter read through ItvContext.
        groupInfo.setId(ItvContext.getParm("cn.drarito.api.config.parm.HOT_CATALOG_ID"));
        groupInfo.setName("HOT_CATALOG_ID");
        VedioListDAO.load(groupInfo, new ICallback.AbsCallback() {
            @Override
            public void loading() {
                loadingView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.GONE);
            }

            @Override
            public void failure(Throwable throwable) {
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(Object object) {
                // A non-empty list replaces the adapter and attaches the shared click handler; an
                // empty or null list clears the view.
                List<VedioDetailInfo> list = (List<VedioDetailInfo>) object;
                if (list != null && list.size() > 0) {
                    ChannelListAdapter adapter = new ChannelListAdapter(context, list);
                    resultListView.setAdapter(adapter);
                    resultListView.setOnItemClickListener(itemClickListener);
                } else {
                    resultListView.setAdapter(null);
                }
            }

            @Override
            public void end() {
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * An empty stored keyword means no search has been submitted, so the hot list is reloaded
     * instead.
     */
    private void onRetryClick(View view) {
        if (StringUtils.isEmpty(keyword)) {
            loadHotVideos();
        } else {
            searchVideos(keyword, page);
        }
    }

    /**
     * Hides the keyboard, clears the old results and shows only the loading view, then requests
     * one page; the callback shows the results, the no-data view or the retry view.
     */
    private void searchVideos(String keyword, int page) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Only the request uses the trimmed text; the field that retry reads keeps the text as
        // typed.
        keyword = keyword.trim();
        retryView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        resultListView.setAdapter(null);
        resultListView.setVisibility(View.GONE);
        // Sends the keyword, PAGE_SIZE (50), 0 and the page number.
        new SearchRetrofitRequest(keyword, PAGE_SIZE,0, page).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                List<VedioDetailInfo> list = ((SearchRetrofitRequest) request).getList();
                if (list != null && list.size() > 0) {
                        loadingView.setVisibility(View.GONE);
                        resultListView.setVisibility(View.VISIBLE);
                        ChannelListAdapter adapter = new ChannelListAdapter(context, list);
                        resultListView.setAdapter(adapter);
                        resultListView.setOnItemClickListener(itemClickListener);
                        noDataView.setVisibility(View.GONE);
                } else {
                    resultListView.setAdapter(null);
                    loadingView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                // The retry view is hidden whether or not results were found.
                retryView.setVisibility(View.GONE);
            }

            @Override
            public void failure(IRequest request, Throwable t) {
                    loadingView.setVisibility(View.GONE);
                    retryView.setVisibility(View.VISIBLE);
                    resultListView.setAdapter(null);
            }
        });
    }

    private void bindViews() {
        retryView = findViewById(R.id.retry);
        noDataView = findViewById(R.id.no_data);
        keywordInput = findViewById(R.id.input_keyword);
        resultListView = findViewById(R.id.list_view);
        loadingView = findViewById(R.id.loading);
    }

    /**
     * Only Enter is consumed; returning false for other keys leaves typing to the EditText.
     */
    private boolean onKeyPressed(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            keyword = keywordInput.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                Toast.makeText(context, getString(R.string.search_keyword_null), Toast.LENGTH_SHORT).show();
                return true;
            }
            searchVideos(keyword, page);
            return true;
        }
        return false;
    }

    /**
     * Shared by the hot list and the search results.
     */
    private AdapterView.OnItemClickListener itemClickListener = this::onResultItemClick;

    private void onResultItemClick(AdapterView adapterView, View view, int position, long l) {
        // Reads the item from whichever adapter is attached; a null item opens nothing.
        VedioDetailInfo vedio = (VedioDetailInfo) adapterView.getItemAtPosition(position);
        if (vedio != null){
            Intent intent = new Intent(context, PlayerActivity.class);
            // Sends the video to PlayerActivity under the key PARM_VEDIO, so the player must read
            // that same key.
            intent.putExtra("PARM_VEDIO",vedio);
            context.startActivity(intent);
        }
    }

    @Override
    public void onItemClick(String text) {
        keywordInput.setText(text);
        keywordInput.setSelection(text.length());
        popupWindow.dismiss();
    }
}
