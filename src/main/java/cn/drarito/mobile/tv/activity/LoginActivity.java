/*
 * Shows a username and password login with a list of servers found by SmartManager. Credentials
 * come from the edit fields, through the login button or the keyboard action, or from a tapped
 * list entry. Each path ends in login, which sends a MobileLogin with the last saved token. The
 * fromServerList flag is set by a tap and consumed once by login; it decides whether a successful
 * login saves the user ID as the next prefilled name. SmartManager's search callback keeps the
 * list and its visibility current until onDestroy clears it.
 */
package cn.drarito.mobile.tv.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarito.framework.smart.api.ServerInfo;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.R;

import app.adapter.ServerListAdapter;

import config.AppConfig;

import cn.drarito.mobile.tv.utils.StringUtils;

import app.dialog.SmartManager;
import app.dialog.AppPreferences;

import app.account.LoginCallback;

import org.json.JSONArray;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the activity itself and serves as the Context for toasts and preferences.
	 */
	private Context context = this;
	private Button loginButton;
	private Button registerButton;
	private EditText usernameEdit;
	private EditText passwordEdit;
	private TextView serviceTelView;
	private View serverListContainer;
	private ListView serverListView = null;
	private ServerListAdapter serverAdapter = null;
	/**
	 * Set by a list tap just before performClick and read once by login, so only that one login
	 * counts as a server login.
	 */
	private boolean fromServerList = false;
	private String defaultName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	private void init() {

		loginButton = findViewById(R.id.login_button);
		registerButton = findViewById(R.id.register_button);
		usernameEdit = findViewById(R.id.login_username_edit);
		passwordEdit = findViewById(R.id.login_password_edit);
		serviceTelView = findViewById(R.id.login_txt_tel);
		serverListContainer = findViewById(R.id.stb_list);
		serverListView = findViewById(R.id.client_list);
		// The adapter wraps SmartManager's server list, and the search callback refreshes it
		// through notifyDataSetChanged.
		serverAdapter = new ServerListAdapter(LoginActivity.this, SmartManager
				.getInstance().getServerList());

		// Cleared in onDestroy so the manager stops calling into this activity once it is gone.
		SmartManager.getInstance().setSearchCallback(
				new SmartManager.SearchListener() {
					@Override
					public void onSearchResultChanged() {

						serverAdapter.notifyDataSetChanged();
						updateServerListVisibility();
					}
				});
		serverListView.setAdapter(serverAdapter);
		serverListView.setOnItemClickListener(serverItemClickListener);

		String servicePhone = ItvContext
				.getParm("cn.drarito.api.config.parm.SERVICE_PHONE");
		// The service phone line is shown only when the parameter is non-empty.
		if (!StringUtils.isEmpty(servicePhone)) {
			serviceTelView.setText(getString(R.string.login_txt_tel)
					+ servicePhone);
			serviceTelView.setVisibility(View.VISIBLE);
		} else {
			serviceTelView.setVisibility(View.GONE);
		}
		
		usernameEdit.setTypeface(Typeface.SANS_SERIF);
		passwordEdit.setTypeface(Typeface.SANS_SERIF);
		
		// Unlike the login button, this path trims both fields. Returning false leaves the default
		// editor action handling in place.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				String name = usernameEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString().trim();
				if (!"".equals(name) && !"".equals(password)) {
					login(name, password);
				} else {
					Toast.makeText(context,
							getString(R.string.error_login_password),
							Toast.LENGTH_SHORT).show();
				}
				hideSoftKeyboard();
				return false;
			}
		});
		// A remembered name fills the username and moves focus to the password field.
		defaultName = AppPreferences.getInstance(context).getStringSP("default_name", "");
		if(!"".equals(defaultName)){
			usernameEdit.setText(defaultName);
			passwordEdit.requestFocus();
		}
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		updateServerListVisibility();
	}

	private AdapterView.OnItemClickListener serverItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads the tapped entry by position from the manager's list.
			ServerInfo server = (ServerInfo) SmartManager.getInstance().getServerList()
					.get(position);
			usernameEdit.setText(server.getUserName());
			passwordEdit.setText(server.getPassword());
			fromServerList = true;
			// performClick runs onClick at once, so login runs while fromServerList is still true.
			loginButton.performClick();
			SmartManager.getInstance().connect(server);
			// Blocks further taps while this login runs; login puts the listener back on a failed
			// check or a failed request.
			serverListView.setOnItemClickListener(null);

		}
	};

	private void hideSoftKeyboard() {

		View view = getWindow().peekDecorView();
		if (view != null) {
			IBinder binder = view.getWindowToken();
			if (binder != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(binder, 0);
			}
		}
	}

	/**
	 * Copies and resets the flag at once, so a later manual login is never treated as a server
	 * login.
	 */
	private void login(final String name, final String password) {
		final boolean serverLogin = fromServerList;
		fromServerList = false;
		MobileLogin request = new MobileLogin(name, password, AppPreferences.getInstance(this).getStringSP("Last_Token", null));
		LoginCallback callback = new LoginCallback(LoginActivity.this,
				new LoginCallback.LoginListener() {
					@Override
					public void loginSuccess(MobileLogin request) {

						// Each log entry must have ok equal to 1, and a missing ok counts as 0.
						// The first other entry shows the error toast, restores list taps and
						// returns before the default name is saved. An empty log passes.
						JSONArray log = request.getLog();
						try {
							for (int i = 0; i < log.length(); i++) {
								int ok = log.getJSONObject(i).optInt("ok", 0);
								if (ok != 1) {
									Toast.makeText(
											context,
											getString(R.string.error_login_password),
											Toast.LENGTH_SHORT).show();
									serverListView
											.setOnItemClickListener(serverItemClickListener);
									return;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Only a manually typed login stores USER_ID as the next default name.
						if (!serverLogin) {
							AppPreferences.getInstance(context).saveStringSP(
									"default_name",
									ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
						}
					}

					@Override
					public void loginFail(Throwable e) {
						// A failed request also restores list taps.
						serverListView
								.setOnItemClickListener(serverItemClickListener);
					}
				});
		request.request(callback);
	}

	/**
	 * The list container is visible only while the adapter has entries.
	 */
	private void updateServerListVisibility() {

		if (serverAdapter.getCount() > 0) {
			serverListContainer.setVisibility(View.VISIBLE);
		} else {
			serverListContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.login_button) {
			// This path does not trim, so a name of only spaces passes the empty check.
			String name = usernameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			if (!"".equals(name) && !"".equals(password)) {
				login(name, password);
			} else {
				Toast.makeText(context, getString(R.string.error_login_password),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy so no search result reaches the views of a destroyed
		// activity.
		SmartManager.getInstance().setSearchCallback(null);
		super.onDestroy();
	}
}
