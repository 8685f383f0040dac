/*
 * Shows a login form whose username is prefilled from the "default_name" preference, and runs a
 * MobileLogin request from either the login button or an editor action on the password field. Both
 * paths reject blank trimmed input, lock the form in a loading state and call performLogin. The
 * request listener either reports success to the host activity, the optional callback and
 * ChannelSwitcher, or reports failure and closes the dialog. The isLogining flag is set while a
 * request runs, and onKeyDown reads it to swallow the back key. The other buttons open
 * WebFrameActivity pages, or start QR capture after a camera permission check.
 */
package app.dialog2;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import config.AppConfig;
import config.DeviceUtils;
import app.data.ResultCodes;
import app.dialog.AppPreferences;
import app.dialog.ChannelSwitcher;
import cn.drarito.mobile.tv.utils.StringUtils;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.mobile.tv.activity.BaseActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.zxing.activity.CaptureActivity;

import com.iptv.mpt.mm.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDialog extends Dialog implements View.OnClickListener {
    private final Activity activity;
    private Button loginButton, registerButton, scanButton = null;
    private EditText usernameEdit, passwordEdit;
    private TextView telephoneText;
    /**
     * Value read from preferences in initViews; resetFields writes it back into the username field
     * each time the dialog stops, so later logins in the same instance do not change it.
     */
    private String savedUsername = "";
    private final LoginCallback callback;
    /**
     * When true, the back key closes the dialog and also finishes the host activity.
     */
    private boolean dismissOnBack = false;

    /**
     * Set at the start of performLogin and cleared on every exit of the login listener, including
     * the early return for a rejected log entry.
     */
    private boolean isLogining = false;

    /**
     * The dialog accepts a null callback, and every call site checks for null first.
     */
    public interface LoginCallback {
        void success();
        void failure(Throwable e);
    }

    public LoginDialog(Activity activity, LoginCallback callback, boolean dismissOnBack) {
        super(activity, R.style.login_dialog_style);
        this.activity = activity;
        this.callback = callback;
        this.dismissOnBack = dismissOnBack;
        // The views are built in the constructor, so the field references are valid before show()
        // is called.
        initViews();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only BaseActivity and SplashActivity hosts are handed this dialog; any other host gets
        // no reference.
        if(activity instanceof BaseActivity){
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.setLoginDialog(this);
        }else if(activity instanceof  SplashActivity){
            SplashActivity splashActivity = (SplashActivity) activity;
            splashActivity.setLoginDialog(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden, and the window resizes rather than pans once the keyboard
        // appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void initViews() {
        setContentView(R.layout.dialog_login);
        loginButton = findViewById(R.id.login_button);
        registerButton = findViewById(R.id.register_button);
        scanButton = findViewById(R.id.sao_yi_sao_btn);
        // Registration is offered only when a register domain is configured; the forgot-password
        // link uses INVISIBLE instead of GONE, so it keeps its layout space.
        if(StringUtils.isEmpty(ItvContext.getRegisterDomain())) {
            registerButton.setVisibility(View.GONE);
        } else {
            registerButton.setVisibility(View.VISIBLE);
        }
        if(!StringUtils.isEmpty(ItvContext.getSelfDomain())) {
            findViewById(R.id.forgot_password).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.forgot_password).setVisibility(View.INVISIBLE);
        }
        usernameEdit = findViewById(R.id.login_username_edit);
        passwordEdit = findViewById(R.id.login_password_edit);
        telephoneText = findViewById(R.id.login_txt_tel);
        String tel = ItvContext.getParm("cn.drarito.api.config.parm.SERVICE_PHONE");
        // An empty or missing service phone hides the label completely rather than showing it
        // without a number.
        if (!StringUtils.isEmpty(tel)) {
            telephoneText.setText(activity.getString(R.string.login_txt_tel) + tel);
            telephoneText.setVisibility(TextView.VISIBLE);
        } else {
            telephoneText.setVisibility(TextView.GONE);
        }
        usernameEdit.setTypeface(Typeface.SANS_SERIF);
        passwordEdit.setTypeface(Typeface.SANS_SERIF);
        // Any editor action on the password field triggers this, whatever the action id; returning
        // false leaves the event unconsumed, so default IME handling still runs.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String username = LoginDialog.this.usernameEdit.getText().toString().trim();
                String password = LoginDialog.this.passwordEdit.getText().toString().trim();
                if("".equals(username) || "".equals(password)) {
                    Toast.makeText(activity, activity.getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
                } else {
                    LoginDialog.this.performLogin(username, password);
                    // Unlike onClick, the request is started before the form is locked; the lock
                    // still applies because the request completes through a callback.
                    LoginDialog.this.setLoadingState();
                }
                hideSoftKeyboard();
                return false;
            }
        });
        savedUsername = AppPreferences.getInstance(activity)
                .getStringSP("default_name", "");
        // With a stored username, focus jumps straight to the password field.
        if(!"".equals(savedUsername)) {
            usernameEdit.setText(savedUsername);
            passwordEdit.requestFocus();
        }

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        findViewById(R.id.forgot_password).setOnClickListener(this);
        scanButton.setOnClickListener(this);
        // The scan button is hidden only when scanning is disabled in AppConfig and the
        // DeviceUtils check also fails; if either one holds, the button stays.
        if(!AppConfig.scanEnabled && !DeviceUtils.isMpt(activity)) {
            scanButton.setVisibility(View.GONE);
        }
    }

    private void hideSoftKeyboard() {
        Window window = getWindow();
        // peekDecorView returns null if the window's decor view has not been created yet, and then
        // there is nothing to hide.
        View view = window.peekDecorView();
        if (view != null) {
            IBinder binder = view.getWindowToken();
            if (binder != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(binder, 0);
            }
        }
    }

    /**
     * Focus moves to the login button first, so it does not stay on a field that is about to be
     * disabled.
     */
    private void setLoadingState() {
        loginButton.requestFocus();
        usernameEdit.setEnabled(false);
        passwordEdit.setEnabled(false);
        loginButton.setBackgroundResource(R.drawable.dialog_confirm_press);
        loginButton.setText(activity.getResources().getString(R.string.button_login_wait));
        loginButton.setClickable(false);
        registerButton.setClickable(false);
        scanButton.setClickable(false);
    }

    private void setIdleState() {
        usernameEdit.setEnabled(true);
        passwordEdit.setEnabled(true);
        loginButton.setBackgroundResource(R.drawable.dialog_confirm_normal);
        loginButton.setText(activity.getResources().getString(R.string.button_login));
        loginButton.setClickable(true);
        registerButton.setClickable(true);
        scanButton.setClickable(true);
    }

    private void performLogin(final String username, String password) {
        isLogining = true;
        // These two entries are hidden for the rest of the attempt, and setIdleState does not
        // change their visibility.
        registerButton.setVisibility(View.GONE);
        findViewById(R.id.forgot_password).setVisibility(View.GONE);

        // The username is saved before the server answers, so even a failed attempt prefills it
        // next time.
        AppPreferences.getInstance(activity).saveStringSP("default_name",
                username);
        // The fallback is null, so a first login sends no previous token.
        String tokenInPreferences = AppPreferences.getInstance(activity)
                .getStringSP("Last_Token", null);// 取出上次保存的 token，登录时使用

        MobileLogin login = new MobileLogin(username, password, tokenInPreferences);
        login.request(new app.account.LoginCallback(activity, new app.account.LoginCallback.LoginListener() {
            @Override
            public void loginSuccess(MobileLogin login) {
                JSONArray jsonArray = login.getLog();
                try {
                    // Every log entry must carry "ok" equal to 1, and a missing key counts as 0;
                    // one bad entry shows the error toast, unlocks the form and returns with the
                    // dialog still open.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object.optInt("ok", 0) != 1) {
                            Toast.makeText(activity, activity.getString(R.string.error_login_password),
                                    Toast.LENGTH_SHORT).show();
                            setIdleState();
                            isLogining = false;
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The host is told to drop its dialog reference before cancel() closes the window.
                if(activity instanceof PlayerActivity) {
                    PlayerActivity playerActivity = (PlayerActivity) activity;
                    playerActivity.cancelLoginDialog();
                }else if(activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.cancelLoginDialog();
                }
                // cancel() leads to onStop and resetFields, which clear the password and restore
                // savedUsername.
                cancel();
                setIdleState();
                if(callback != null) {
                    callback.success();
                }
                // Channel retries run only after the caller has been told about the success.
                ChannelSwitcher.getInstance(activity).retryAllChannel();
                isLogining = false;
                if(activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.checkSmartUser();
                }
            }

            @Override
            public void loginFail(Throwable e) {
                // On failure the buttons return to the idle state. Closing the dialog runs
                // onStop, which clears the password.
                cancel();
                setIdleState();
                if(callback != null) {
                    callback.failure(e);
                }
                isLogining = false;
            }
        }));
    }

    private void resetFields() {
        // onStop calls this method, so a closed dialog always shows the constructor-time username
        // and an empty password the next time it opens.
        dismiss();
        usernameEdit.setText(savedUsername);
        passwordEdit.setText("");
    }

    @Override
    public void onStop() {
        super.onStop();
        resetFields();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With dismissOnBack set, back closes everything at once. Otherwise, back is swallowed
        // while a request is running, and at any other time it falls to Dialog's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(dismissOnBack) {
                this.cancel();
                activity.finish();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(isLogining) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            // Input is trimmed, so whitespace-only values are rejected just like empty ones.
            String userName = LoginDialog.this.usernameEdit.getText().toString().trim();
            String password = LoginDialog.this.passwordEdit.getText().toString().trim();
            if("".equals(userName) || "".equals(password)) {
                Toast.makeText(activity, activity.getString(R.string.error_login_password), Toast.LENGTH_SHORT).show();
                return;
            }
            LoginDialog.this.setLoadingState();
            performLogin(userName, password);

        } else if (id == R.id.register_button) {
            cancel();
            Intent registerIntent = new Intent(activity, WebFrameActivity.class);
            // The "action" extra selects which page WebFrameActivity opens; a PlayerActivity host
            // is finished after the launch, while other hosts stay.
            registerIntent.putExtra("action", 0);
            activity.startActivity(registerIntent);
            if(activity instanceof PlayerActivity) {
                activity.finish();
            }
        } else if(id == R.id.forgot_password){
            cancel();
            Intent forgotpasswordIntent = new Intent(activity, WebFrameActivity.class);
            forgotpasswordIntent.putExtra("action", 6);
            activity.startActivity(forgotpasswordIntent);
            if(activity instanceof PlayerActivity) {
                activity.finish();
            }
        }else if(id == R.id.sao_yi_sao_btn){
            int hasCameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(activity, CaptureActivity.class);
                // The capture result goes to the host's onActivityResult under CAPTURE_REQUEST,
                // not to this dialog.
                activity.startActivityForResult(intent, ResultCodes.ActivityResultCodes.CAPTURE_REQUEST);
            } else {
                // Scanning does not start after the grant here. The result arrives at the host's
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, BaseActivity.CAMERA_PERMISSION_REQUESTCODE);
            }
        }
    }
}
