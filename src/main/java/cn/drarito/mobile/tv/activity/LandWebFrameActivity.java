/*
 * Hosts the community web page in a WebView and lets that page call back into the app. onCreate
 * finds the views, then setupWebView configures the WebView, registers a JavaScript bridge under
 * jsInterfaceName, loads the URL built by buildCommunityUrl and installs the page and progress
 * clients. Those clients switch between three shared views: the WebView, the loading view and the
 * retry view. Bridge calls can play a video, share text, open a browser, log in, or start a QR
 * scan. The scan result returns through onActivityResult, which decodes the credentials in it and
 * logs in with them.
 */
package cn.drarito.mobile.tv.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.widget.ItvLoadingView;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import org.json.JSONObject;

import cn.drarito.mobile.tv.utils.StringUtils;

import app.dialog.ClientInfo;
import app.dialog.AppPreferences;

import app.account.LoginCallback;

import crypto.TripleDesCodec;

import app.data.ResultCodes.ActivityResultCodes;

public class LandWebFrameActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key read by initView; when the extra is absent the screen defaults to
	 * ACTION_COMMUNITY.
	 */
	public static final String ACTION = "action";
	public static final int ACTION_COMMUNITY = 7;
	/**
	 * Only ACTION_COMMUNITY sets the title and gives buildCommunityUrl a domain; any other value
	 * leads to an empty URL.
	 */
	private int action = 0;
	private WebView webView;
	private ItvLoadingView loadingView;
	private View retryView;
	/**
	 * Name under which the bridge object is exposed to page scripts, so a page calls for example
	 * client.n_close().
	 */
	private final static String jsInterfaceName = "client";

	/**
	 * Must run before setupWebView, because buildCommunityUrl reads the action set here and the
	 * WebView clients use the loading and retry views found here.
	 */
	private void initView() {

		action = getIntent().getIntExtra(ACTION, ACTION_COMMUNITY);
		TextView titleText = findViewById(R.id.title);
		if(action == ACTION_COMMUNITY){
			titleText.setText(getString(R.string.title_community));
		}
		loadingView = findViewById(R.id.loading);
		retryView = findViewById(R.id.retry);

		findViewById(R.id.btn_back).setOnClickListener(this);
		retryView.setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);

	}

	/**
	 * Stores false under declare_show and opens MainActivity; onClick finishes this screen right
	 * after.
	 */
	private void agreeDeclare(){
		AppPreferences.getInstance(LandWebFrameActivity.this).saveBooleanSP("declare_show", false);
		Intent mainIntent = new Intent(LandWebFrameActivity.this, MainActivity.class);
		startActivity(mainIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key walks the WebView history first and reaches the default handling only when
		// there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts from the configured community domain and appends the client parameters as a query
	 * string. For any action other than ACTION_COMMUNITY the builder stays empty, the whole block
	 * is skipped and an empty string is returned.
	 */
	private String buildCommunityUrl() {

		StringBuilder communityUrl = new StringBuilder();
		if(action == ACTION_COMMUNITY){
			String domain = ItvContext
					.getParm("cn.drarito.api.config.domain.COMMUNITY");
			communityUrl.append(domain);
		}
		if (communityUrl.length() != 0) {
			// Drops one trailing slash before the query is added, so a domain ending in /app/
			// becomes /app?lg=...
			int index = communityUrl.lastIndexOf("/");
			if ((index + 1) == communityUrl.length()) {
				communityUrl = communityUrl.deleteCharAt(communityUrl
						.lastIndexOf("/"));
			}
			// Uses & when the domain already has a query, so a domain ending in ?x=1 becomes
			// ?x=1&lg=...
			if (communityUrl.indexOf("?") == -1) {
				communityUrl.append("?");
			} else {
				communityUrl.append("&");
			}
			communityUrl.append("lg=");
			communityUrl.append(VideoSdk
					.getLanguage());
			communityUrl.append("&dt=");
			communityUrl.append(VideoSdk.getDeviceType());
			communityUrl.append("&pt=");
			communityUrl.append(VideoSdk.getPt());
			communityUrl.append("&u=");
			communityUrl.append(ItvContext.getToken());
			communityUrl.append("&uname=");
			communityUrl.append(ItvContext
					.getParm("cn.drarito.api.config.auth.USER_ID"));
			communityUrl.append("&ec=");
			communityUrl.append(VideoSdk.isEncryptVedio() ? "1" : "0");
			communityUrl.append("&version=");
			communityUrl.append(VideoSdk
					.getVersionName());

			// Node, city and check key are optional; each is appended only when its parameter is
			// non-empty.
			final String nodeId = ItvContext
					.getParm("cn.drarito.api.config.parm.NODE_ID");
			if (!StringUtils.isEmpty(nodeId)) {
				communityUrl.append("&oid=");
				communityUrl.append(nodeId);
			}
			final String cityId = ItvContext
					.getParm("cn.drarito.api.config.auth.CITY_ID");
			if (!StringUtils.isEmpty(cityId)) {
				communityUrl.append("&ctid=");
				communityUrl.append(cityId);
			}
			final String checkkey = ItvContext
					.getParm("cn.drarito.api.config.auth.CHECK_KEY");
			if (!StringUtils.isEmpty(checkkey)) {
				communityUrl.append("&checkkey=");
				communityUrl.append(checkkey);
			}
		}
		// the url carries the token and check key, so it is not logged
		Log.d("itvapp", "smart community url built");
		return communityUrl.toString();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void setupWebView() {

		webView = findViewById(R.id.content);
		webView.getSettings().setJavaScriptEnabled(true);
		// 禁用缓存
		webView.getSettings().setAppCacheEnabled(false);
		// LOAD_NO_CACHE sends every load to the network instead of reusing cached responses.
		webView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setUserAgentString(ClientInfo.getInstance().getUserAgent());
		// Stops file-scheme pages from reading other files or cross-origin content; these setters
		// exist only from API 16.
		if(Build.VERSION.SDK_INT > 15){
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// Transparent background, so the layout behind the WebView shows until the page paints.
		webView.setBackgroundColor(0);
		webView.getBackground().setAlpha(0);
		// 5.0 http ssl
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop, https pages block http resources by default; compatibility mode lets
			// some of them load.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// 设置网页Cookie
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.acceptCookie();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Third-party cookies are off by default from Lollipop, so they are enabled for this
			// WebView.
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		// Only methods marked @JavascriptInterface can be called from page scripts, and they run
		// on a WebView background thread, not the UI thread.
		ClientInterface clientInterface = new ClientInterface() {

			@Override
			@JavascriptInterface
			public void n_close() {
				finish();
			}

			@Override
			@JavascriptInterface
			public void n_login(final String username, final String password, final boolean finishAfter) {
				// Logs in with the page's credentials and the last saved token. On success
				// lastUserName is set and the screen closes only when finishAfter is true; a
				// failure shows the login error toast.
				String token = AppPreferences.getInstance(LandWebFrameActivity.this)
						.getStringSP("Last_Token", null);
				MobileLogin request = new MobileLogin(username, password,token);
				LoginCallback callback = new LoginCallback(LandWebFrameActivity.this,
						new LoginCallback.LoginListener() {

							@Override
							public void loginSuccess(MobileLogin request) {
								lastUserName = username;
								if(finishAfter){
									finish();
								}
							}

							@Override
							public void loginFail(Throwable e) {
								Toast.makeText(LandWebFrameActivity.this,getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
							}
						});
				request.request(callback);
			}

			@Override
			@JavascriptInterface
			public void n_play(String vid) {
				// Loads the detail for vid and opens PlayerActivity with it under PARM_VEDIO; a
				// null detail opens nothing.
				VedioDetailDAO.load(null, vid, new ICallback.AbsCallback() {

					@Override
					public void success(Object data) {
						VedioDetailInfo info = (VedioDetailInfo) data;
						if (info != null) {
							Intent videoIntent = new Intent();
							videoIntent.setClass(
									LandWebFrameActivity.this,
									PlayerActivity.class);
							videoIntent.putExtra(
									"PARM_VEDIO",
									info);
							startActivity(videoIntent);
						}
					}
				});
			}

			@Override
			@JavascriptInterface
			public void n_share(String packagename, String subject,
					String content) {
				// An empty package name leaves the intent open to any app that takes ACTION_SEND;
				// the chooser is titled with the subject.
				Intent sendIntent = new Intent();
				if (!StringUtils.isEmpty(packagename)) {
					sendIntent.setPackage(packagename);
				}
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						subject);
				sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				Intent i = Intent
						.createChooser(sendIntent, subject);
				startActivity(i);
			}

			@Override
			@JavascriptInterface
			public void n_scanQR() {
				// With camera permission the scanner opens and its result comes back to
				// onActivityResult. Without it, this call only requests the permission and does
				// not open the scanner.
				if (ContextCompat.checkSelfPermission(LandWebFrameActivity.this,
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					Intent openCameraIntent = new Intent(LandWebFrameActivity.this,
							CaptureActivity.class);
					startActivityForResult(openCameraIntent, ActivityResultCodes.REQUEST_CODE);
				} else {
					ActivityCompat.requestPermissions(LandWebFrameActivity.this,
							new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUESTCODE);
				}

			}

			@Override
			@JavascriptInterface
			public void n_startBrowser(final String url) {
				// Passes the URL to whichever app handles ACTION_VIEW for it.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri courseUrl = Uri.parse(url);
				intent.setData(courseUrl);
				startActivity(intent);
			}

		};
		// Registered before loadUrl because an interface becomes visible to scripts only on the
		// next page load.
		webView.addJavascriptInterface(clientInterface, jsInterfaceName);
		webView.loadUrl(buildCommunityUrl());
		webView.setWebViewClient(new WebViewClient() {
			// Set by onReceivedError and cleared at each page start. onPageFinished also runs
			// after a failed load, and this flag keeps the WebView hidden behind the retry view
			// then.
			private boolean loadFailed = false;
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!loadFailed){
					getWebView(LandWebFrameActivity.this).setVisibility(View.VISIBLE);
				}
				getLoadingView(LandWebFrameActivity.this).setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				// Each new load hides the retry view and the page and shows the loading view.
				getRetryView(LandWebFrameActivity.this).setVisibility(View.GONE);
				getWebView(LandWebFrameActivity.this).setVisibility(View.GONE);
				getLoadingView(LandWebFrameActivity.this).setVisibility(View.VISIBLE);
				loadFailed = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				loadFailed = true;
				getRetryView(LandWebFrameActivity.this).setVisibility(View.VISIBLE);
				getWebView(LandWebFrameActivity.this).setVisibility(View.GONE);
				getLoadingView(LandWebFrameActivity.this).setVisibility(View.GONE);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				// Any certificate error cancels the request instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the WebView never navigates by itself. Non-http schemes go
				// to an external app, with a toast when none can open them. http(s) links load in
				// place only when their host matches the community domain; other hosts open in the
				// system viewer.
				if (!url.startsWith("http:") && !url.startsWith("https:")) {
					try {
						final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);

					} catch (Exception e) { 
						Toast.makeText(getApplicationContext(), getString(R.string.share_please_install), Toast.LENGTH_SHORT).show();
					}

				} else {
					if (url.startsWith("weixin://wap/pay?")) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						Uri uri = Uri.parse(url);
						intent.setData(uri);
						startActivity(intent);
						return true;
					}
					if (!isCommunityHost(url)) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					}
					view.loadUrl(url);
				}
				return true;
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Shows the loading view while progress is below 100 and hides it at 100,
				// alongside onPageFinished.
				if(newProgress == 100) {
					getLoadingView(LandWebFrameActivity.this).setVisibility(View.GONE);

				} else {
					getLoadingView(LandWebFrameActivity.this).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private static boolean isCommunityHost(String url) {
		String domain = ItvContext.getParm("cn.drarito.api.config.domain.COMMUNITY");
		if (domain == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(domain).getHost());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles the scanner result: the text is decoded with TripleDesCodec in ECB mode and
		// parsed as JSON. Its u and p fields are stored as the active Account and then used to log
		// in, and success closes the screen.
		if (requestCode == ActivityResultCodes.REQUEST_CODE) {
			if (resultCode == ActivityResultCodes.RESULT_CODE) {
				String res = data.getExtras().getString("result");

				try {
					String decodeJson = TripleDesCodec.decodeECB("YOUR_QR_DES_KEY",
							res);
					JSONObject jsonObject = new JSONObject(decodeJson);
					String version = jsonObject.optString("v");
					Log.d("itvapp", "sao yi sao version = " + version);
					final String username = jsonObject.optString("u");
					final String password = jsonObject.optString("p");
					// optString gives an empty string for a missing field, so both u and p must be
					// present and non-empty.
					if (!"".equals(username) && !"".equals(password)) {
						AccountStore.addAccountAndActive(
								LandWebFrameActivity.this,
								new Account(username, password, "",
										"", ItvContext.getParmInt(
												"cn.drarito.api.config.auth.USER_TYPE", 0)));
						String token = AppPreferences.getInstance(LandWebFrameActivity.this)
								.getStringSP("Last_Token", null);
						MobileLogin request = new MobileLogin(username, password,token);
						LoginCallback callback = new LoginCallback(LandWebFrameActivity.this,
								new LoginCallback.LoginListener() {

									@Override
									public void loginSuccess(MobileLogin request) {
										finish();
									}

									@Override
									public void loginFail(Throwable e) {
										Toast.makeText(LandWebFrameActivity.this,getString(R.string.scan_qr_error), Toast.LENGTH_SHORT).show();
									}
								});
						request.request(callback);
					} else {
						Toast.makeText(LandWebFrameActivity.this, R.string.scan_qr_error,
								Toast.LENGTH_SHORT).show();

					}

				} catch (Exception e) {
					// A decode or JSON failure ends here with the same toast as missing
					// credentials.
					e.printStackTrace();
					Toast.makeText(LandWebFrameActivity.this, R.string.scan_qr_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Follows the same rule as the back key: the screen closes only when the WebView has no
	 * earlier page.
	 */
	private void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.retry) {
			// Retry reloads the current page; onPageStarted then resets the three views again.
			retryView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			webView.reload();
		} else if (v.getId() == R.id.agree) {
			agreeDeclare();
			finish();
		} else if (v.getId() == R.id.decline || v.getId() == R.id.close) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, because the window rejects features once
		// content is added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_webframe);
		// initView runs first because setupWebView and buildCommunityUrl depend on the views and
		// action it sets.
		initView();
		setupWebView();
	}

	/**
	 * Static accessors through which the anonymous WebView clients reach this activity's views.
	 */
	public static WebView getWebView(
			LandWebFrameActivity landWebFrameActivity) {
		return landWebFrameActivity.webView;

	}

	public static ItvLoadingView getLoadingView(
			LandWebFrameActivity landWebFrameActivity) {
		return landWebFrameActivity.loadingView;
	}

	public static View getRetryView(
			LandWebFrameActivity landWebFrameActivity) {
		return landWebFrameActivity.retryView;
	}
}
