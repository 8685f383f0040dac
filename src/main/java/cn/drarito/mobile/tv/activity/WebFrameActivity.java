/*
 * Hosts a WebView that opens one of several server pages, picked by the integer "action" intent
 * extra, and lets scripts on that page call back into the app through a "client" JavaScript
 * object. onCreate runs initView, which reads the action and wires the buttons, then initWebView,
 * which configures the WebView, registers the bridge and builds the start URL with buildWebUrl.
 * buildWebUrl adds device, language and token query parameters, plus the Base64 data string from
 * buildDataParam. The host of the start URL is kept in trustedHost, and onPageStarted keeps
 * currentPageUrl up to date. Every bridge method does nothing unless isTrustedPage finds both
 * hosts equal. The page callbacks switch the loading view, the retry view and the WebView between
 * visible and gone, and they reach the activity's private fields through the static getters at the
 * end.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import app.account.LoginCallback;
import app.data.ResultCodes;
import app.dialog.AppPreferences;
import cn.drarito.mobile.tv.utils.StringUtils;
import crypto.Base64Util;
import crypto.TripleDesCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 承载移动端计费、用户中心页面
 *
 */
public class WebFrameActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The bridge object is exposed to page scripts as the global "client", so scripts call
     * client.n_close() and so on.
     */
    private static final String CLIENT_BRIDGE_NAME = "client";

    /**
     * Intent extra key for one of the ACTION_* codes; when it is absent, initView falls back to
     * ACTION_REGISTER.
     */
    public static final String ACTION = "action";

    /**
     * buildWebUrl uses these codes to choose the base URL, and updateTitle uses them to choose the
     * header text.
     */
    public static final int ACTION_REGISTER = 0;

    public static final int ACTION_ACCOUNT = 1;

    public static final int ACTION_ORDER = 2;

    public static final int ACTION_LICENSE = 3;

    public static final int ACTION_MYPROFILE = 4;

    public static final int ACTION_ABOUT = 5;

    public static final int ACTION_FORGET_PASSWORD = 6;

    public static final int ACTION_COMMUNITY = 7;

    public static final int ACTION_SMART_SERVICE = 8;

    public static final int ACTION_SEARCH = 9;

    public static final int ACTION_LOGIN = 10;

    public static final int ACTION_ACCOUNT_SECURITY = 11;

    public static final int ACTION_HELP = 12;

    public static final int ACTION_MORE_OPTIONS = 13;

    /**
     * Optional intent extra; when it is non-empty, buildDataParam adds it as "&id=" inside the
     * encoded data string rather than as its own query parameter.
     */
    public static final String CONTENT_ID = "contentID";

    /**
     * Read only for ACTION_ORDER, where a non-empty value becomes the "&pk=" query parameter.
     */
    public static final String PLAY_KIND = "playkind";

    /**
     * Intent extras used only by ACTION_SMART_SERVICE: the name becomes the title and the URL
     * becomes the page to load.
     */
    public static final String SERVICE_NAME = "ServiceName";
    public static final String SERVICE_URL = "ServiceUrl";

    /**
     * Filled from the SERVICE_URL extra only for ACTION_SMART_SERVICE and stays null for every
     * other action; shouldOverrideUrlLoading sends it as the Referer header on followed http(s)
     * links.
     */
    private String serviceUrl = null;

    private WebView webView;

    private ItvLoadingView loadingView;

    private View retryView;

    /**
     * Set once in initView and read by buildWebUrl, updateTitle and onPageStarted.
     */
    private int action = ACTION_REGISTER;

    /**
     * Host of the start URL, fixed in initWebView before the first load; every bridge call
     * compares against it.
     */
    private String trustedHost;

    /**
     * Volatile because onPageStarted writes it on the UI thread, while the bridge methods read it
     * on the WebView's JavaScript thread.
     */
    private volatile String currentPageUrl;

    /**
     * Must run after setContentView so findViewById finds the views, and before initWebView
     * because buildWebUrl depends on action.
     */
    private void initView() {
        action = getIntent().getIntExtra(ACTION, ACTION_REGISTER);
        loadingView = findViewById(R.id.loading);
        retryView = findViewById(R.id.retry);
        findViewById(R.id.btn_back).setOnClickListener(this);
        retryView.setOnClickListener(this);

        findViewById(R.id.agree).setOnClickListener(this);
        findViewById(R.id.decline).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    /**
     * Stores false under "declare_show" and then starts MainActivity; the agree button finishes
     * this activity right after.
     */
    private void saveDeclareAndOpenMain(){
        AppPreferences.getInstance(this).saveBooleanSP("declare_show", false);
        startActivity(new Intent(this, MainActivity.class));
    }
    
    /**
     * Returns false when currentPageUrl is null or has no host, so no bridge call acts before a
     * page with a host is known. It also returns false when trustedHost is null, because
     * equalsIgnoreCase(null) is false. The comparison ignores case, so "Shop.Host" matches
     * "shop.host".
     */
    private boolean isTrustedPage() {
        String host = currentPageUrl == null ? null : Uri.parse(currentPageUrl).getHost();
        return host != null && host.equalsIgnoreCase(trustedHost);
    }

    /**
     * Falls back to the four-character text "null", not a null reference, so the order token
     * always receives a string.
     */
    private String getUserIdOrNull() {
        String userId = StringUtils.isEmpty(VideoSdk.platformTag) ? "null" : VideoSdk.platformTag;
        return userId;
    }

    /**
     * The first matching branch, in the order written, supplies the base URL; a branch whose
     * config value is empty is skipped. LICENSE, HELP and SEARCH return their config value
     * unchanged, without the query parameters. If no branch matches, the result is the empty
     * string, again without parameters.
     */
    private String buildWebUrl() {
        StringBuilder url = new StringBuilder();
        String orderUrl = ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL");
        String authUrl = null;

        if (!StringUtils.isEmpty(ItvContext.getSelfDomain())) {
            if (ItvContext.getSelfDomain().endsWith("/")) {
                authUrl = ItvContext.getSelfDomain();
            }else{
                authUrl = ItvContext.getSelfDomain() + "/";
            }
        }

        if (action == ACTION_REGISTER && !StringUtils.isEmpty(ItvContext.getRegisterDomain())) {
            url.append(ItvContext.getRegisterDomain());
        } else if (action == ACTION_LOGIN) {
            url.append(ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL"));
        } else if (!StringUtils.isEmpty(orderUrl) && action == ACTION_ORDER) {
            url.append(orderUrl);
        } else if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL")) && action == ACTION_ACCOUNT) {
            url.append(ItvContext.getParm("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"));
        } else if (action == ACTION_LICENSE && !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL"))) {
            return ItvContext.getParm("cn.drarito.api.config.parm.LICENSE_URL");
        } else if (action == WebFrameActivity.ACTION_HELP && !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.param.HELP_URL"))) {
            return ItvContext.getParm("cn.drarito.api.config.param.HELP_URL");
        } else if (action == WebFrameActivity.ACTION_SEARCH && !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.param.SEARCH_URL"))) {
            return ItvContext.getParm("cn.drarito.api.config.param.SEARCH_URL");
        } else if (action == ACTION_COMMUNITY && !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"))) {
            url.append(ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY"));
        } else if (action == ACTION_ABOUT) {
            url.append(authUrl).append("about");
        } else if (action == ACTION_MYPROFILE) {
            //返回到手机APP服务域名下
            url.append(authUrl).append("profile");
            android.util.Log.v("ceshi",authUrl);
        } else if (action == ACTION_FORGET_PASSWORD) {
            url.append(authUrl).append("getpwd");
        } else if (action == ACTION_SMART_SERVICE) {
            // For smart service, the target URL comes from the intent extras and is also stored in
            // serviceUrl for later use as the Referer.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                serviceUrl = bundle.getString(SERVICE_URL);
            }
            url.append(serviceUrl);
        } else if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.ACCOUNT_URL")) && action == ACTION_ACCOUNT_SECURITY) {
            url.append(ItvContext.getParm("cn.drarito.api.config.domain.ACCOUNT_URL"));
        } else if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.param.MORE_OPTIONS")) && action == WebFrameActivity.ACTION_MORE_OPTIONS) {
            url.append(ItvContext.getParm("cn.drarito.api.config.param.MORE_OPTIONS"));
        }

        // Parameters are added only when a base URL was chosen; an empty builder is returned as
        // "".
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
            url.append("&nat=" + VideoSdk.netAreaType);
            url.append("&ec=" + (VideoSdk.isEncryptVedio() ? "1" : "0"));
            // The data value is the Base64 string from buildDataParam, with line breaks already
            // removed.
            url.append("&data=" + buildDataParam());
            url.append("&version=" + VideoSdk.getVersionName());

            // Node, city and check key are each added only when their config value is non-empty.
            String nodeId = ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID");
            if (!StringUtils.isEmpty(nodeId)) {
                url.append("&oid=" + nodeId);
            }

            String cityId = ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID");
            if (!StringUtils.isEmpty(cityId)) {
                url.append("&ctid=" + cityId);
            }

            String checkKey = ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY");
            if (!StringUtils.isEmpty(checkKey)) {
                url.append("&checkkey=" + checkKey);
            }

            if (action == ACTION_ORDER) {
                String playkind = getIntent().getStringExtra(PLAY_KIND);
                if (!StringUtils.isEmpty(playkind)) {
                    url.append("&pk=");
                    url.append(playkind);
                }
            }
        }
        Log.d("itvapp", "WebFrameActivity url=" + url.toString());
        return url.toString();
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void initWebView() {

        webView = findViewById(R.id.content);
        // JavaScript must be on for the "client" bridge and the pages to work; caching is turned
        // off, so every load goes to the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(VideoSdk.getUserAgent());

        // On API 16 and above, file: URLs may not read other files or any origin.
        if (android.os.Build.VERSION.SDK_INT > 15) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        // transparent background
        webView.setBackgroundColor(0);
        // Setting the color alone is not enough; the alpha of the background drawable is also set
        // to zero so the activity layout shows through.
        webView.getBackground().setAlpha(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, https pages may load http subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Turns on cookies, and third-party cookies on API 21 and above, so the pages can keep
        // session cookies across loads.
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.setAcceptCookie(true);
        mCookieManager.acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        
        // methods callable from page scripts through the "client" object
        webView.addJavascriptInterface(new ClientInterface() {
            
            // Like every bridge method, this first checks isTrustedPage and returns silently if it
            // fails. It then hands the URL to whatever app handles ACTION_VIEW.
            @Override
            @JavascriptInterface
            public void n_startBrowser(String url) {
                if (!isTrustedPage()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri contentUrl = Uri.parse(url);
                intent.setData(contentUrl);
                startActivity(intent);
            }
            
            @Override
            @JavascriptInterface
            public void n_play(String vedioId) {
                if (!isTrustedPage()) {
                    return;
                }
                // Loads the detail asynchronously; only success is overridden. A non-null
                // VedioDetailInfo is passed to PlayerActivity under the extra "PARM_VEDIO".
                VedioDetailDAO.load(null, vedioId, new ICallback.AbsCallback() {
                    
                    @Override
                    public void success(Object object) {
                        VedioDetailInfo vedio = (VedioDetailInfo) object;
                        if (vedio != null) {
                            Intent intent = new Intent();
                            intent.setClass(WebFrameActivity.this, PlayerActivity.class);
                            intent.putExtra("PARM_VEDIO", vedio);
                            startActivity(intent);
                        }
                    }
                });
            }
            
            @Override
            @JavascriptInterface
            public void n_share(String sharePlatform, String title, String content) {
                if (!isTrustedPage()) {
                    return;
                }
                Intent shareIntent = new Intent();
                // An empty platform leaves the intent open to every share target; a non-empty
                // value restricts it to that package.
                if (!StringUtils.isEmpty(sharePlatform)) {
                    shareIntent.setPackage(sharePlatform);
                }
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                // The title serves as both the share subject and the chooser heading.
                Intent chooserIntent = Intent.createChooser(shareIntent, title);
                startActivity(chooserIntent);
            }

            @Override
            @JavascriptInterface
            public void n_login(String account, String password, final boolean finishOnSuccess) {
                if (!isTrustedPage()) {
                    return;
                }
                Logger.i("itvapp", "web call login "+account);
                // The token stored under "Last_Token" is sent with the account and password, and
                // LoginCallback reports the result to the listener below.
                final String lastToken = AppPreferences.getInstance(WebFrameActivity.this).getStringSP("Last_Token", null);
                MobileLogin req = new MobileLogin(account, password, lastToken);
                LoginCallback.LoginListener listener = new LoginCallback.LoginListener() {
                    @Override
                    public void loginFail(Throwable throwable) {
                        // Every failure shows the same wrong-password message, whatever the
                        // throwable is.
                        Toast.makeText(WebFrameActivity.this, getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void loginSuccess(MobileLogin request) {
                        // On success the account is recorded in lastUserName, and the screen
                        // closes only when the page asked for that with finishOnSuccess.
                        lastUserName = account;
                        if (finishOnSuccess) {
                            finish();
                        }
                    }
                };
                req.request(new LoginCallback(WebFrameActivity.this, listener));
            }
            
            @Override
            @JavascriptInterface
            public void n_close() {
                if (!isTrustedPage()) {
                    return;
                }
                finish();
            }

            @Override
            @JavascriptInterface
            public void n_scanQR() {
                if (!isTrustedPage()) {
                    return;
                }
                // With camera permission granted, opens CaptureActivity for a result under
                // REQUEST_CODE. Otherwise this call only requests the permission and scans
                // nothing; a later call made after permission is granted starts the scan.
                if (ContextCompat.checkSelfPermission(WebFrameActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(WebFrameActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, ResultCodes.ActivityResultCodes.REQUEST_CODE);
                } else {
                    String[] permissions = new String[]{Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(WebFrameActivity.this, permissions, CAMERA_PERMISSION_REQUESTCODE);
                }
            }
        }, CLIENT_BRIDGE_NAME);
        

        // The host of the start URL becomes trustedHost. currentPageUrl is seeded with the start
        // URL so the bridge accepts calls from the first page even before onPageStarted reports
        // it.
        String startUrl = buildWebUrl();
        trustedHost = Uri.parse(startUrl).getHost();
        currentPageUrl = startUrl;
        webView.loadUrl(startUrl);
        webView.setWebViewClient(new WebViewClient() {
            // Set by onReceivedError and cleared at each onPageStarted. After a failed load it
            // keeps onPageFinished from showing the WebView over the retry view.
            public boolean pageError = false;


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView is shown only when no error arrived since the page started; the
                // loading view is hidden either way.
                if (!pageError) {
                    WebView webView = WebFrameActivity.this.getWebView(WebFrameActivity.this);
                    webView.setVisibility(View.VISIBLE);
                }
                ItvLoadingView itvLoadingView = WebFrameActivity.this.getLoadingView(WebFrameActivity.this);
                itvLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recording the URL here is what moves isTrustedPage to the new page; navigating
                // to another host disables the bridge until a matching host loads again.
                currentPageUrl = url;
                View retryView1 = WebFrameActivity.this.getRetryView(WebFrameActivity.this);
                retryView1.setVisibility(View.GONE);

                WebView webView = WebFrameActivity.this.getWebView(WebFrameActivity.this);
                webView.setVisibility(View.GONE);

                ItvLoadingView itvLoadingView = WebFrameActivity.this.getLoadingView(WebFrameActivity.this);
                itvLoadingView.setVisibility(View.VISIBLE);

                pageError = false;

                // The license page swaps the normal title bar for the license header and shows the
                // bottom layout, which holds the agree and decline buttons.
                if (WebFrameActivity.this.getAction(WebFrameActivity.this) == WebFrameActivity.ACTION_LICENSE) {
                    View bar = findViewById(R.id.title_bar);
                    bar.setVisibility(View.GONE);

                    View titleLicence = findViewById(R.id.title_license);
                    titleLicence.setVisibility(View.VISIBLE);

                    View bottomLayout = findViewById(R.id.license_bottom_layout);
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Shows the retry view and hides both the WebView and the loader, so the user can
                // press retry, which reloads the page.
                pageError = true;
                View retryView1 = WebFrameActivity.this.getRetryView(WebFrameActivity.this);
                retryView1.setVisibility(View.VISIBLE);

                WebView webView = WebFrameActivity.this.getWebView(WebFrameActivity.this);
                webView.setVisibility(View.GONE);

                ItvLoadingView itvLoadingView = WebFrameActivity.this.getLoadingView(WebFrameActivity.this);
                itvLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                //https页面，认证失败则取消跳转
                handler.cancel();
            }

            // Any request whose URL ends with the bundled font file name, on any host or path, is
            // answered from the app's assets. If the asset cannot be opened, the request goes to
            // the network as usual.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("itvapp", "shouldInterceptRequest " + url);
                WebResourceResponse response;
                // serve the bundled font from assets
                if (url != null && url.endsWith("pyidaungsu_2_5_regular.ttf")) {
                    try {
                        Log.d("itvapp", "use font pyidaungsu_2_5_regular");
                        response = new WebResourceResponse("application/x-font-ttf", "UTF8", getAssets().open("pyidaungsu_2_5_regular.ttf"));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return super.shouldInterceptRequest(view, url);
                    }
                } else {
                    response = super.shouldInterceptRequest(view, url);
                }
                return response;
            }

            @TargetApi(24)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                request.getUrl().toString();
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    try {
                        final Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.share_please_install), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else {
                    Map<String, String> header = new HashMap<>();
                    String serviceUrl = WebFrameActivity.this.getServiceUrl(WebFrameActivity.this);
                    header.put("Referer", serviceUrl);
                    view.loadUrl(url, header);
                    return true;

                }
                return true;
            }
        });


        // The loader stays visible while progress is below 100 and is hidden when it reaches 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    ItvLoadingView itvLoadingView = WebFrameActivity.this.getLoadingView(WebFrameActivity.this);
                    itvLoadingView.setVisibility(View.GONE);
                } else {
                    ItvLoadingView itvLoadingView = WebFrameActivity.this.getLoadingView(WebFrameActivity.this);
                    itvLoadingView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                TextView textView = findViewById(R.id.title);
                // A title that begins with the page URL counts as no real title, and the header is
                // cleared instead.
                if (!title.startsWith(view.getUrl())) {
                    textView.setText(title);
                } else {
                    textView.setText("");
                }
            }
        });


    }

    /**
     * Sets the header text for each action. For ACTION_SMART_SERVICE it expects both SERVICE_NAME
     * and SERVICE_URL extras and stores the trimmed URL in serviceUrl. For ACTION_LICENSE it hides
     * the title bar instead of setting any text.
     */
    private void updateTitle() {
        TextView textView = findViewById(R.id.title);
        if (action == WebFrameActivity.ACTION_REGISTER) {
            textView.setText(getResources().getString(R.string.title_register));
        } else if(action == WebFrameActivity.ACTION_LOGIN){
            textView.setText(getResources().getString(R.string.login_title));
        } else if (action == WebFrameActivity.ACTION_ACCOUNT) {
            textView.setText(getResources().getString(R.string.title_package));
        } else if (action == WebFrameActivity.ACTION_ORDER) {
            textView.setText(getResources().getString(R.string.title_order));
        } else if (action == WebFrameActivity.ACTION_ABOUT) {
            textView.setText(getResources().getString(R.string.title_about));
        } else if (action == WebFrameActivity.ACTION_COMMUNITY) {
            textView.setText(getResources().getString(R.string.title_community));
        } else if (action == WebFrameActivity.ACTION_MYPROFILE) {
            textView.setText(getResources().getString(R.string.title_myprofile));
        } else if (action == WebFrameActivity.ACTION_FORGET_PASSWORD) {
            textView.setText(getResources().getString(R.string.title_forgot_password));
        } else if (action == WebFrameActivity.ACTION_LICENSE) {
            View bar = findViewById(R.id.title_bar);
            bar.setVisibility(View.GONE);

            View titleLicence = findViewById(R.id.title_license);
            titleLicence.setVisibility(View.VISIBLE);
        } else if (action == WebFrameActivity.ACTION_SMART_SERVICE) {
            Bundle bundle = getIntent().getExtras();
            textView.setText(bundle.getString(SERVICE_NAME));
            serviceUrl = bundle.getString(SERVICE_URL).trim();
        } else if (action == WebFrameActivity.ACTION_SEARCH) {
            textView.setText(getResources().getString(R.string.title_search));
        } else if (action == WebFrameActivity.ACTION_ACCOUNT_SECURITY) {
            textView.setText(getResources().getString(R.string.mytv_account_security_text));
        } else if (action == WebFrameActivity.ACTION_HELP) {
            textView.setText(getResources().getString(R.string.help_btn));
        } else if (action == WebFrameActivity.ACTION_MORE_OPTIONS) {
            textView.setText(getResources().getString(R.string.more_options_btn));
        }
    }

    /**
     * @return Base64 of the order token, platform, device type and optional content id
     */
    public String buildDataParam(){
        // The order token is built from the device, the USER_ID config value, a null argument and
        // the platform tag, or "null" when the tag is empty. Example: token T, pt P and dt D with
        // contentID 42 give the plain text "ukey=T&pt=P&dt=D&id=42" before encoding.
        String token = TripleDesCodec.createOrderToken(VideoSdk.getDevice(), ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null, getUserIdOrNull());
        String param = "ukey=" + token + "&pt=" + VideoSdk.getPt() + "&dt=" + VideoSdk.getDeviceType();
        String contentID = getIntent().getStringExtra(CONTENT_ID);
        if (!StringUtils.isEmpty(contentID)) {
            param += "&id=" + contentID;
        }
        // The text is encoded as UTF-8 bytes. CR and LF are removed from the encoded result so
        // that the value stays on one line inside the query string.
        return Base64Util.encodeToString(param.getBytes(StandardCharsets.UTF_8), android.util.Base64.DEFAULT).replace("\r", "").replace("\n", "").trim();
    }


    @Override
    public void onClick(View view) {
        // Back goes one step back in the page history while there is one, and closes the screen
        // otherwise. Retry hides the retry view, shows the loader and reloads the page. Agree
        // saves the declaration flag and opens the main screen before finishing; decline and close
        // just finish.
        if (view.getId() == R.id.btn_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else if (view.getId() == R.id.retry) {
            retryView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            webView.reload();
        } else if (view.getId() == R.id.agree) {
            saveDeclareAndOpenMain();
            finish();
        } else if (view.getId() == R.id.decline) {
            finish();
        } else if (view.getId() == R.id.close) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, since window features cannot be
        // requested once content is set. initView must then run before initWebView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webframe);
        initView();
        initWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes back in the page history first; only when there is no history
        // left does the default handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * These static accessors let the anonymous WebView clients reach the activity's private views
     * and fields through WebFrameActivity.this.
     */
    public static WebView getWebView(WebFrameActivity activity) {
        return activity.webView;
    }

    public static ItvLoadingView getLoadingView(WebFrameActivity activity) {
        return activity.loadingView;
    }

    public static View getRetryView(WebFrameActivity activity) {
        return activity.retryView;
    }

    public static String getServiceUrl(WebFrameActivity activity) {
        return activity.serviceUrl;
    }

    public static int getAction(WebFrameActivity activity) {
        return activity.action;
    }
}
