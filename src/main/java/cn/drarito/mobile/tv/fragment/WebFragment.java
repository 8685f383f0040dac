/*
 * Shows one of three configured web pages inside a WebView, chosen by the "action" argument,
 * framed by a title bar, back button, loading view and retry view. onCreateView binds the views,
 * sets up the home bar, then configures the WebView and loads the URL that buildUrl assembles from
 * configuration plus session and device parameters. The WebViewClient and ChromeClient callbacks
 * share state: loadFailed decides whether a finished page is shown, and timeoutTask shows the
 * loading view again while progress stays below 100. ensureLogin runs the login flow and, on
 * success, launches any intent the remote button deferred.
 */
package cn.drarito.mobile.tv.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserPackagesRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import config.AppConfig;
import config.DeviceUtils;
import crypto.TripleDesCodec;
import app.dialog.ChannelListManager;
import app.dialog.ClientInfo;
import app.dialog.DialogHelper;
import com.bumptech.glide.Glide;
import launcher.AppLauncher;
import app.dialog2.LoginDialog;
import handler.SafeHandler;
import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.List;

public class WebFragment extends MainFragment {

    /**
     * Values for the "action" argument; they select the configured base URL in buildUrl and, for
     * TYPE_HOME, the title bar shown by updateNavButtons.
     */
    public static final int TYPE_COMMUNITY = 1001;
    public static final int TYPE_SELF = 1002;
    public static final int TYPE_HOME = 1003;

    private static final String TAG = "itvapp.WebFragment";
    /**
     * Static, so the one full-screen view is shared by every instance of this fragment;
     * ChromeClient sets it on show and clears it on hide.
     */
    private static View customView;
    /**
     * A link URL containing this marker is split by shouldOverrideUrlLoading into a URL before it
     * and a package name after it.
     */
    private final String urlSchemeMarker = "linglongapp&";
    private WebView webView;
    private View webTitleBar, titleBar;
    private int action = 0;
    private View retryView, backImg;
    private ItvLoadingView loadingView;
    private TextView titleText;

    private ImageView midLogo;

    private final SafeHandler handler = new SafeHandler();
    private int secretClickCount = 0;
    /**
     * Holds the activity the remote button wants to open until login has succeeded; ensureLogin's
     * success callback starts it and clears it.
     */
    private Intent pendingIntent = null;
    /**
     * Set by onReceivedError and reset by the retry click, so onPageFinished, which still runs
     * after an error, keeps the WebView hidden behind the retry view.
     */
    public boolean loadFailed = false;

    /**
     * The home page with no back history shows the app's own title bar; every other case shows the
     * web title bar, with the back arrow visible only when there is history to go back to.
     */
    private void updateNavButtons() {
        if (action == TYPE_HOME && !canGoBack()) {
            titleBar.setVisibility(View.VISIBLE);
            webTitleBar.setVisibility(View.INVISIBLE);
        } else {
            webTitleBar.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.INVISIBLE);
            if (canGoBack()) {
                backImg.setVisibility(View.VISIBLE);
            } else {
                backImg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null image view is a no-op, and an empty URL leaves whatever image is already set.
     */
    private void loadLogo(Context context, ImageView imageView, String avatarUrl) {
        if (imageView == null) return;
        if (!StringUtils.isEmpty(avatarUrl)) {
            Glide.with(context).load(avatarUrl).into(imageView);
        }
    }

    /**
     * Builds the page URL for the current action and appends the session, device and location
     * parameters; for action 0 or any unknown value the builder stays empty, so "" is returned.
     */
    private String buildUrl() {
        StringBuilder url = new StringBuilder();

        switch (action) {
            case TYPE_COMMUNITY:
                url.append(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"));
                break;
            case TYPE_SELF:
                url.append(ItvContext.getParm("cn.drarito.api.config.domain.SELF"));
                if (url.indexOf("?") == -1) {
                    url.append("?").append("about");
                } else {
                    url.append("&").append("about");
                }
                break;
            case TYPE_HOME:
                url.append(ItvContext.getParm("cn.drarito.api.config.param.HOME_URL"));
                break;
        }
        if (url.length() != 0) {
            if (url.lastIndexOf("/") + 1 == url.length()) {
                url = url.deleteCharAt(url.lastIndexOf("/"));
            }

            if (url.indexOf("?") == -1) {
                url.append("?");
            } else {
                url.append("&");
            }
            url.append("lg=" + VideoSdk.getLanguage());
            url.append("&dt=" + VideoSdk.getDeviceType());
            url.append("&pt=" + VideoSdk.getPt());
            url.append("&u=" + ItvContext.getToken());
            url.append("&uname=" + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
            url.append("&ec=" + (VideoSdk.isEncryptVedio() ? "1" : "0"));
            url.append("&version=" + VideoSdk.getVersionName());
            url.append("&ukey=" + TripleDesCodec.createOrderToken(VideoSdk.getDevice(), (String) ItvContext.getAllData().get("cn.drarito.api.config.auth.USER_ID"),
                    null, VideoSdk.platformTag));

            // The node, city and check key parameters are appended only when configured; empty
            // values are left out of the URL.
            final String NODE_ID = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
            if (!StringUtils.isEmpty(NODE_ID)) {
                url.append("&oid=" + NODE_ID);
            }
            final String CITY_ID = ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID");
            if (!StringUtils.isEmpty(CITY_ID)) {
                url.append("&ctid=" + CITY_ID);
            }
            final String CHECK_KEY = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
            if (!StringUtils.isEmpty(CHECK_KEY)) {
                url.append("&checkkey=" + CHECK_KEY);
            }
        }
        // The query carries the token and keys, so only the part before it is logged
        int queryStart = url.indexOf("?");
        Log.d("itvapp", "web frament url=" + (queryStart == -1 ? url.toString() : url.substring(0, queryStart)));

        return url.toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Get WebSettings
        WebSettings settings = webView.getSettings();
        // Use JavaScript
        settings.setJavaScriptEnabled(true);
        // Caching is turned off, so every load and reload fetches the page again with the fresh
        // parameters from buildUrl.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(ClientInfo.getInstance().getUserAgent());
        // Transparent background
        webView.setBackgroundColor(0);
        webView.getBackground().setAlpha(0);

        // Pages loaded from file URLs may not read other file or cross-origin content; the setters
        // are only called on API 16 and later.
        if (android.os.Build.VERSION.SDK_INT > 15) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        // Set WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Stops the pending timeout and hides the loading view once the page has finished, and
            // refreshes the bars because history may have changed.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.d(TAG, "onPageFinished " + url);
                // Show WebView content
                if (!loadFailed) {
                    webView.setVisibility(View.VISIBLE);
                }
                updateNavButtons();
                titleText.setText(view.getTitle());
                handler.removeCallbacks(timeoutTask);
                loadingView.setVisibility(View.GONE);
            }

            // Shows the retry view in place of the WebView; the retry click clears loadFailed and
            // reloads.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                retryView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                handler.removeCallbacks(timeoutTask);
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.contains(urlSchemeMarker)) {
                    int markerPosition = url.indexOf(urlSchemeMarker);
                    if (markerPosition == -1) {
                        view.loadUrl(url);
                    } else {
                        String packageName = url.substring(markerPosition + urlSchemeMarker.length());
                        String wholeUrl = url.substring(0, markerPosition);
                        try {
                            AppLauncher.doStartAppWithPackName(packageName, getActivity(), wholeUrl);
                        } catch (Exception e) {
                            // A failed app launch is reported as a toast with the exception
                            // message instead of crashing the callback.
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        // Set WebChromeClient
        webView.setWebChromeClient(new ChromeClient());
        // Runs last, after both clients are set, so the first load already reports to the
        // callbacks above.
        webView.loadUrl(buildUrl());
    }

    /**
     * The secret key is enabled only while the count equals exactly 10: the tenth click enables it
     * and the eleventh and later clicks disable it again, since the count is never reset.
     */
    private void onLogoClick(View v) {
        if (getActivity() instanceof MainActivity) {
            secretClickCount++;
            ((MainActivity) getActivity()).setSecretKeyEnable(secretClickCount == 10);
        }
    }

    /**
     * The intent is created before the login check so that, when the user has to log in first,
     * ensureLogin's success callback can still start it.
     */
    private void onRemoteClick(View v) {
        pendingIntent = new Intent(getActivity(), RemoteControlActivity.class);
        if (ItvContext.isLogin()) {
            ChannelListManager.getInstance().load(null);
            startActivity(pendingIntent);
            pendingIntent = null;
        } else {
            ensureLogin();
        }
    }

    /**
     * Failure shows a network error dialog whose retry calls this method again, so the flow
     * repeats until login succeeds or the user cancels.
     */
    private void ensureLogin() {
        requireLogin(new LoginDialog.LoginCallback() {
            @Override
            public void failure(Throwable error) {
                DialogHelper.showNetErrorDialog(getActivity(), error.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String title) {
                        WebFragment.this.ensureLogin();
                    }

                    @Override
                    public void cancel(String title) {
                    }
                });
            }

            @Override
            public void success() {
                // Clearing the image first makes sure the logo from the current LOGO_URL value
                // replaces the old one, even when that URL is empty and loadLogo sets nothing.
                midLogo.setImageDrawable(null);
                loadLogo(getActivity(), midLogo, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
                checkPackageTips();
                PushService.actionStart(getActivity());
                if (pendingIntent != null) {
                    startActivity(pendingIntent);
                    pendingIntent = null;
                }
            }
        }, false);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onLoginFailed() {
        retryView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when the WebView had history and stepped back, so a caller can fall back
     * to its own back handling on false.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * False before onCreateView has created the WebView, rather than failing on a null view.
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    /**
     * The remote button is hidden in both branches; only the second one attaches its click
     * handler.
     */
    public void initHomeBar(View root) {
        midLogo = root.findViewById(R.id.mid_logo_image);
        midLogo.setOnClickListener(this::onLogoClick);
        loadLogo(getActivity(), midLogo, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));

        ImageView remoteImg = root.findViewById(R.id.home_remote);

        if (DeviceUtils.isMpt(activity)) {
            remoteImg.setVisibility(View.GONE);
        } else {
            // 隐藏掉“遥控”功能
            remoteImg.setVisibility(View.GONE);
            remoteImg.setOnClickListener(this::onRemoteClick);
        }

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // loadFailed is cleared before the reload so the next onPageFinished shows the WebView
            // again.
            if (id == R.id.retry) {
                loadFailed = false;
                retryView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                webView.reload();
            } else if (id == R.id.back_img) {
                goBack();
            }
        }
    };

    /**
     * Requires the fragment arguments to be set; "action" defaults to 0, which makes buildUrl
     * return an empty URL, and "title" is only shown until a page reports its own title.
     */
    public void initView(View root) {
        action = getArguments().getInt("action", 0);
        // WebView
        webView = root.findViewById(R.id.content);
        retryView = root.findViewById(R.id.retry);
        loadingView = root.findViewById(R.id.loading);
        titleText = root.findViewById(R.id.txt_title);
        // back
        backImg = root.findViewById(R.id.back_img);
        titleBar = root.findViewById(R.id.title_bar);
        webTitleBar = root.findViewById(R.id.frament_web_title);
        titleText.setText(getArguments().getString("title", ""));
        retryView.setOnClickListener(clickListener);
        backImg.setOnClickListener(clickListener);
    }

    /**
     * Portrait leaves full screen and landscape enters it, matching the orientation ChromeClient
     * requests when a full-screen view is shown or hidden.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            // 竖屏
            case Configuration.ORIENTATION_PORTRAIT:

                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            // 横屏
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The order matters: initView must bind the views and read action before setupWebView uses
        // them and loads the URL.
        View root = inflater.inflate(R.layout.frament_web_layout, container, false);
        initView(root);
        initHomeBar(root);
        setupWebView();
        return root;
    }

    /**
     * PACKAGE_TIPS_CONDITION defaults to 2 and chooses what is shown: 0 sends no request, 2 lists
     * expired packages, 1 lists all packages, and any other value sends the request but shows
     * nothing.
     */
    private void checkPackageTips() {
        // Reset on each check; only a failed request sets the shared flag back to true.
        AppConfig.packageRequestFailed = false;
        int condition = ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2);
        if (condition == 0) {
            // 不需要产品查询
            return;
        }

        UserPackagesRequest userPackagesRequest = new UserPackagesRequest(getActivity(), 1000, 1);
        userPackagesRequest.request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable error) {
                AppConfig.packageRequestFailed = true;
            }

            @Override
            public void success(IRequest request) {
                UserPackagesRequest request2 = (UserPackagesRequest) request;

                List<PackageInfo> packages = null;
                // The condition is read again when the response arrives, so its value at that
                // point, not at request time, picks the list.
                if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 2) {
                    packages = request2.getExpiredPackages();
                } else if (ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2) == 1) {
                    packages = request2.getPackages();
                }

                // The dialog appears only for a non-empty list.
                if (packages != null && packages.size() > 0) {
                    Dialog packageTipsDialog = DialogHelper.creatPackageDialog(getActivity(), packages, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        }
                    });
                    packageTipsDialog.show();
                }
            }
        });

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("lifecycle", "onDetach");
    }

    /**
     * Pausing and resuming the WebView with the fragment requires onCreateView to have run, since
     * webView is only assigned there.
     */
    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        Log.d("lifecycle", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        Log.d("lifecycle", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("lifecycle", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("lifecycle", "onStop");
    }

    /**
     * Moves HTML full-screen content into the host's H5 frame layout, so the host activity must be
     * a MainActivity.
     */
    public class ChromeClient extends WebChromeClient {
        private CustomViewCallback customViewCallback;

        @Override
        public void onHideCustomView() {
            webView.setVisibility(View.VISIBLE);
            if (customView == null) {
                return;
            }
            customView.setVisibility(View.GONE);
            ((MainActivity) getActivity()).getH5_FrameLayout().removeView(customView);
            ((MainActivity) getActivity()).getH5_FrameLayout().setVisibility(View.GONE);
            // The WebView is told the custom view is gone before the shared field is cleared and
            // the screen returns to portrait.
            customViewCallback.onCustomViewHidden();
            customView = null;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            super.onHideCustomView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                handler.removeCallbacks(timeoutTask);
                loadingView.setVisibility(View.GONE);
            } else {
                handler.postDelayed(timeoutTask, 2000);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.d(TAG, "onReceivedTitle " + title);
            titleText.setText(title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // A second full-screen request while one is showing is ignored, so only the first view
            // is added to the frame layout.
            if (customView != null) {
                return;
            }
            customView = view;
            ((MainActivity) getActivity()).getH5_FrameLayout().addView(customView);
            ((MainActivity) getActivity()).getH5_FrameLayout().setVisibility(View.VISIBLE);
            customViewCallback = callback;
            webView.setVisibility(View.GONE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        @Deprecated
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            super.onShowCustomView(view, requestedOrientation, callback);
        }
    }

    /**
     * Shows the loading view again when progress has not reached 100 within two seconds of the
     * last update below 100.
     */
    private final Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            loadingView.setVisibility(View.VISIBLE);
        }
    };
}
