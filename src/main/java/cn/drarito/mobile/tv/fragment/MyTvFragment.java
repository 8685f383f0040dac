/*
 * Builds the "my TV" screen: a header that shows the login state and a list of rows, each a
 * ConfigItem built by initData and handled by onItemClick according to its type constant.
 * refreshData is the hub. It runs from initView, onLoad and onResume, does nothing until a user id
 * is set, and otherwise rebuilds the adapter from initData and updates the header through
 * refreshLoginState. Rows that need a logged-in user go through requireLogin with an ItemCallback,
 * whose success refreshes the screen and then replays the row. Password change and parental
 * toggling share one verify dialog, and pendingVerifyType records which follow-up onVerifyPassed
 * runs. clickCount, raised by logo taps and reset 15 seconds after the first tap, switches several
 * rows to hidden test behaviour.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.base.util.Utils;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.ChangePasswordRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.FavoriteActivity;
import cn.drarito.mobile.tv.activity.MyProfileActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.activity.SwitchAccountActivity;
import cn.drarito.mobile.tv.activity.ViewHistoryActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.mobile.tv.utils.VersionUpdate;

import app.system.DeviceModel;
import app.util2.UrlUtils;
import app.adapter.ConfigAdapter;
import app.dialog.AppPreferences;
import app.dialog.DialogHelper;
import app.dialog2.LoginDialog;

import com.jaldelio.playProxy.OfflineTaskManager;

import config.AppConfig;
import config.DeviceUtils;

import app.config.ConfigItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyTvFragment extends MainFragment {
    /**
     * Row kinds stored in ConfigItem.type, on which onItemClick and ItemCallback.success branch.
     * Type 1 starts the item's intent, type 2 is told apart by its title resource, and type 3 is a
     * server-provided smart service.
     */
    private static final int ITEM_TYPE_ACTION = 1;
    private static final int ITEM_TYPE_SETTING = 2;
    private static final int ITEM_TYPE_SERVICE = 3;

    private TextView nameText;
    private TextView iptvNameText;
    private ConfigAdapter adapter;
    private Button loginButton;
    private RelativeLayout loginGroup;
    private ImageView profileImage;
    private ListView listView;
    private View cover;

    // Taps on the logo within 15 seconds; unlocks hidden test options
    private int clickCount = 0;
    /**
     * Selects the follow-up that onVerifyPassed runs once the current password is confirmed: 1
     * opens the change-password dialog, 2 turns public parental control on, and 3 turns it off. It
     * is 0 until showVerifyDialog first sets it, and it is never cleared.
     */
    private int pendingVerifyType = 0;

    /**
     * Serves both header views through clickListener, telling them apart by id. The login button
     * starts login. The profile image opens the account switcher when DeviceUtils.isMpt is true,
     * and the profile screen otherwise.
     */
    private void onViewClick(View view) {
        if (view.getId() == R.id.myitv_login_btn) {
            login();
        } else if (view.getId() == R.id.myitv_login_myprofile_img) {
            if (DeviceUtils.isMpt(activity)) {
                activity.startActivity(new Intent(activity, SwitchAccountActivity.class));
            } else {
                activity.startActivity(new Intent(activity, MyProfileActivity.class));
            }
        }
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        // The cast relies on every row's tag being its ConfigItem.
        ConfigItem item = (ConfigItem) view.getTag();
        int type = item.type;
        if (type == ITEM_TYPE_ACTION) {
            // Exactly five logo taps make an action row set login_center_onoff and isfirstlogin
            // and restart from SplashActivity, finishing this activity. Exactly six taps clear
            // login_center_onoff and restart the same way. Any other count falls through to normal
            // handling.
            if (clickCount == 5) {
                AppPreferences.getInstance(activity).saveBooleanSP("login_center_onoff", true);
                AppPreferences.getInstance(activity).saveBooleanSP("isfirstlogin", true);
                Intent intent = new Intent(activity, SplashActivity.class);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            if (clickCount == 6) {
                AppPreferences.getInstance(activity).saveBooleanSP("login_center_onoff", false);
                Intent intent = new Intent(activity, SplashActivity.class);
                activity.startActivity(intent);
                activity.finish();
                return;
            }
            // The about row opens even when logged out. Any other action row waits for a login,
            // and its ItemCallback starts the intent once the login succeeds.
            if (item.intent != null && (ItvContext.isLogin() || item.titleRes == R.string.title_about)) {
                activity.startActivity(item.intent);
                activity.overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);
            } else {
                requireLogin(new ItemCallback(item), false);
            }
        } else if (type == ITEM_TYPE_SETTING) {
            int titleRes = item.titleRes;
            // Setting rows are told apart by title resource. A row matching none of these titles,
            // such as the system version row, does nothing when tapped.
            if (titleRes == R.string.updade) {
                checkUpdate();
            } else if (titleRes == R.string.mytv_parental_txt) {
                // With five taps this toggles AppConfig.testDisplay and persists it under
                // TEST_DISPLAY. Otherwise the current password is verified first: type 3 switches
                // parental control off when it is on, and type 2 switches it on.
                if (clickCount == 5) {
                    AppConfig.testDisplay = !AppConfig.testDisplay;
                    AppPreferences.getInstance(activity).saveBooleanSP("TEST_DISPLAY", AppConfig.testDisplay);
                } else if (!ItvContext.isLogin()) {
                    requireLogin(new ItemCallback(item), false);
                } else if (AppPreferences.getInstance(activity).isPublicParentalOn()) {
                    showVerifyDialog(3);
                } else {
                    showVerifyDialog(2);
                }
            } else if (titleRes == R.string.mytv_change_password) {
                // With five taps this shows the dialog from DialogHelper.getBackDoorDialog.
                // Otherwise a logged-in user confirms the current password as type 1 before the
                // change dialog opens.
                if (clickCount == 5) {
                    DialogHelper.getBackDoorDialog(activity).show();
                } else if (!ItvContext.isLogin()) {
                    requireLogin(new ItemCallback(item), false);
                } else {
                    showVerifyDialog(1);
                }
            } else if (titleRes == R.string.language) {
                // Unlike the rows above, this check accepts five or more taps, so six or seven
                // also open that dialog here.
                if (clickCount >= 5) {
                    DialogHelper.getBackDoorDialog(activity).show();
                } else {
                    DialogHelper.getLanguageDialog(activity).show();
                }
            } else if (titleRes == R.string.wifi_only_text) {
                // The flag is read before it is flipped, so setSettings receives the old value
                // while the negation is stored. The toast reports the new state. For example, a
                // stored false passes false to setSettings, stores true and shows wifi_only_on.
                boolean wifiOnly = AppPreferences.getInstance(activity).getBooleanSP("wifi_only_key", false);
                OfflineTaskManager.setSettings(activity, wifiOnly, 1048576);
                AppPreferences.getInstance(activity).saveBooleanSP("wifi_only_key", !wifiOnly);
                Toast.makeText(activity, getString(wifiOnly ? R.string.wifi_only_off : R.string.wifi_only_on), Toast.LENGTH_LONG).show();
                adapter.notifyDataSetChanged();
            }
        } else if (type == ITEM_TYPE_SERVICE) {
            // A logged-out user tapping a service flagged needLogin only gets the plain login
            // flow. The service is not opened after the login succeeds.
            if (!ItvContext.isLogin() && item.needLogin) {
                login();
                return;
            }
            // A browsable service opens through a browser chooser, with a ukey parameter from
            // buildUkey added to its URL. Other services open in WebFrameActivity with action 8
            // and the service URL and name as extras.
            if (item.browsable) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                HashMap<String, String> params = new HashMap<>();
                params.put("ukey", buildUkey());
                intent.setData(Uri.parse(UrlUtils.setParam(item.serviceUrl, params)));
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.choose_browser)));
                return;
            }
            Intent intent = new Intent(activity, WebFrameActivity.class);
            intent.putExtra("action", 8);
            Bundle bundle = new Bundle();
            bundle.putString("ServiceUrl", item.serviceUrl);
            bundle.putString("ServiceName", item.serviceName);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Negative-button handler of the change-password dialog. Cancelling dismisses it.
     */
    private static void cancelDialog(DialogInterface di, int which) {
        di.cancel();
    }

    /**
     * Checks the inputs in order: both fields non-empty, both equal, then six or more ASCII
     * letters or digits. For example, "abc12" in both fields fails only the last check and shows
     * new_password_error, while "abc123" in both closes the dialog and calls changePassword. On
     * every failure the dialog stays open for another try.
     */
    private void onPasswordConfirm(EditText newText, EditText confirmText, final AlertDialog dialog, View view) {
        String newPassword = newText.getText().toString();
        String confirmPassword = confirmText.getText().toString();
        if (StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(confirmPassword)) {
            Toast.makeText(activity, getString(R.string.password_not_null), Toast.LENGTH_LONG).show();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(activity, getString(R.string.inconsistent_password), Toast.LENGTH_LONG).show();
        } else if (!newPassword.matches("[0-9A-Za-z]{6,}")) {
            Toast.makeText(activity, getString(R.string.new_password_error), Toast.LENGTH_LONG).show();
        } else {
            dialog.cancel();
            changePassword(newPassword);
        }
    }

    /**
     * Compares the input exactly with the stored USER_PWD parameter. A match closes the dialog and
     * runs the follow-up chosen by pendingVerifyType. A mismatch shows parental_check_fail and
     * leaves the dialog open.
     */
    private void onVerifyConfirm(EditText text, AlertDialog dialog, View view) {
        String input = text.getText().toString();
        String userPassword = ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD");
        if (StringUtils.isEmpty(input)) {
            Toast.makeText(activity, getString(R.string.password_not_null), Toast.LENGTH_LONG).show();
        } else if (userPassword.equals(input)) {
            dialog.cancel();
            onVerifyPassed();
        } else {
            Toast.makeText(activity, getString(R.string.parental_check_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On success the whole screen is refreshed. On failure a network error dialog offers a retry,
     * which starts this same login again through loginFromInner; cancelling it does nothing.
     */
    private void login() {
        requireLogin(new LoginDialog.LoginCallback() {
            @Override
            public void failure(Throwable e) {
                DialogHelper.showNetErrorDialog(activity, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String msg) {
                        loginFromInner(MyTvFragment.this);
                    }

                    @Override
                    public void cancel(String msg) {
                    }
                });
            }

            @Override
            public void success() {
                refreshData();
            }
        }, false);
    }

    private void showChangePasswordDialog() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null);
        EditText newText = view.findViewById(R.id.new_password);
        EditText confirmText = view.findViewById(R.id.confirm_password);
        // The positive button gets a null listener here and is rewired after show, so
        // onPasswordConfirm alone decides when the dialog closes. With setCancelable(false), the
        // buttons are the only way out.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setMessage(activity.getString(R.string.change_password_title)).setCancelable(false).setPositiveButton(activity.getString(R.string.yes), null).setNegativeButton(activity.getResources().getString(R.string.no), (di, which) -> cancelDialog(di, which)).create();
        dialog.show();
        // Buttons exist only after show(), so this must follow it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view1 -> {
            MyTvFragment.this.onPasswordConfirm(newText, confirmText, dialog, view1);
        });
    }

    /**
     * Stores the type before the dialog opens, because onVerifyConfirm reaches onVerifyPassed only
     * later, from the button handler. The input is masked as a password.
     */
    private void showVerifyDialog(int type) {
        pendingVerifyType = type;
        View view = LayoutInflater.from(activity).inflate(R.layout.edit_view, null);
        EditText text = view.findViewById(R.id.edit_input);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text.setBackgroundResource(R.drawable.bg_edittext_selector);
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(getString(R.string.verify_password_title)).setView(view).setCancelable(false).setPositiveButton(getString(R.string.yes), null).setNegativeButton(R.string.no, (di, which) -> {
            ignoreDialog(di, which);
        }).create();
        dialog.show();
        // As in showChangePasswordDialog, replacing the positive button's handler after show keeps
        // the dialog open when the password is wrong.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view1 -> {
            MyTvFragment.this.onVerifyConfirm(text, dialog, view1);
        });
    }

    /**
     * Sends the stored USER_PWD as the old password. On error code 0 it updates USER_PWD in the
     * context, and overwrites the saved pass_word preference only when one was already saved, so
     * no password gets stored for users who had none. A non-zero code or a request failure shows
     * change_password_failed.
     */
    private void changePassword(String newPassword) {
        new ChangePasswordRequest(activity, ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"), newPassword).request(new IRequest.RequestCallback() {
            @Override
            public void failure(IRequest request, Throwable exception) {
                Toast.makeText(activity, getString(R.string.change_password_failed), Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(IRequest request) {
                ChangePasswordRequest req = (ChangePasswordRequest) request;
                if (req.getErrorCode() == 0) {
                    ItvContext.setParm("cn.drarito.api.config.auth.USER_PWD", req.getNewPassword());
                    if (!StringUtils.isEmpty(AppPreferences.getInstance(activity).getStringSP("pass_word", ""))) {
                        AppPreferences.getInstance(activity).saveStringSP("pass_word", req.getNewPassword());
                    }
                    Toast.makeText(activity, getString(R.string.change_password_success), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, getString(R.string.change_password_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A USER_ID equal to ANONYMOUS in any letter case shows only the login button. Otherwise, with
     * an active account, USER_TYPE 5 shows just the account name on login_bg, and other types show
     * the nickname plus "IPTV  " and the name on login_iptv_bg. With no active account, the login
     * button is shown.
     */
    private void refreshLoginState() {
        if ("ANONYMOUS".equalsIgnoreCase(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
            loginButton.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.GONE);
            iptvNameText.setVisibility(View.GONE);
        } else {
            Account account = AccountStore.getActiveAccount(activity);
            if (account != null) {
                if (ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0) == 5) {
                    loginButton.setVisibility(View.GONE);
                    iptvNameText.setVisibility(View.GONE);
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(account.getName());
                    loginGroup.setBackgroundResource(R.drawable.login_bg);
                } else {
                    loginButton.setVisibility(View.GONE);
                    nameText.setVisibility(View.VISIBLE);
                    nameText.setText(account.getNickname());
                    iptvNameText.setVisibility(View.VISIBLE);
                    iptvNameText.setText("IPTV  " + account.getName());
                    loginGroup.setBackgroundResource(R.drawable.login_iptv_bg);
                }
            } else {
                loginButton.setVisibility(View.VISIBLE);
                nameText.setVisibility(View.GONE);
                iptvNameText.setVisibility(View.GONE);
            }
        }
        // On isMpt devices the profile image appears when any saved account exists. Elsewhere it
        // appears exactly when the login button is hidden, which is when an account is displayed.
        if (DeviceUtils.isMpt(activity)) {
            List<Account> accounts = AccountStore.getAccountList(activity);
            if (accounts != null && accounts.size() > 0) {
                profileImage.setVisibility(View.VISIBLE);
                profileImage.setOnClickListener(clickListener);
            } else {
                profileImage.setVisibility(View.GONE);
            }
        } else if (loginButton != null && loginButton.getVisibility() == View.VISIBLE) {
            profileImage.setVisibility(View.GONE);
        } else {
            profileImage.setVisibility(View.VISIBLE);
            profileImage.setOnClickListener(clickListener);
        }
    }

    /**
     * Type 1 opens the change-password dialog. Types 2 and 3 store the parental setting and redraw
     * the rows so they reflect it. Any other value does nothing.
     */
    private void onVerifyPassed() {
        int i = pendingVerifyType;
        if (i != 1) {
            if (i == 2) {
                AppPreferences.getInstance(activity).setPublicParental(true);
                adapter.notifyDataSetChanged();
                return;
            } else if (i == 3) {
                AppPreferences.getInstance(activity).setPublicParental(false);
                adapter.notifyDataSetChanged();
                return;
            } else {
                return;
            }
        }
        showChangePasswordDialog();
    }

    /**
     * Falls back to the literal text "null" when platformTag is empty, so this ukey field is never
     * empty.
     */
    private String getChannelCode() {
        return !StringUtils.isEmpty(VideoSdk.platformTag) ? VideoSdk.platformTag : "null";
    }

    /**
     * Runs 15 seconds after the first logo tap of a series.
     */
    private void resetClickCount() {
        clickCount = 0;
    }

    /**
     * The timer is posted only on a tap that finds the count at zero. All taps within 15 seconds
     * of that first tap therefore add up and are reset together. For example, five taps in ten
     * seconds leave the count at 5 until the reset fires.
     */
    private void onLogoClick(View view) {
        if (clickCount == 0) {
            new Handler().postDelayed(() -> MyTvFragment.this.resetClickCount(), 15000);
        }
        clickCount++;
    }

    /**
     * Builds the rows in display order. Which rows appear depends on DeviceUtils.isMpt, AppConfig
     * switches, login state and server parameters. Smart services appear on both device kinds.
     * Because refreshData calls this on every refresh, login changes add or remove rows.
     */
    public List<ConfigItem> initData() {
        List<ConfigItem> items = new ArrayList<>();
        if (!DeviceUtils.isMpt(activity)) {
            ConfigItem item = new ConfigItem();
            item.type = ITEM_TYPE_ACTION;
            item.titleRes = R.string.title_viewhistory;
            item.iconRes = R.drawable.mytv_viewhistory;
            item.intent = new Intent(activity, ViewHistoryActivity.class);
            items.add(item);
            ConfigItem favoriteItem = new ConfigItem();
            favoriteItem.type = ITEM_TYPE_ACTION;
            favoriteItem.titleRes = R.string.main_tab_myfav;
            favoriteItem.iconRes = R.drawable.mytv_fav;
            favoriteItem.intent = new Intent(activity, FavoriteActivity.class);
            items.add(favoriteItem);
        }
        if (AppConfig.languageChoose) {
            ConfigItem languageItem = new ConfigItem();
            languageItem.type = ITEM_TYPE_SETTING;
            languageItem.titleRes = R.string.language;
            languageItem.iconRes = R.drawable.mytv_language;
            items.add(languageItem);
        }
        if (!DeviceUtils.isMpt(activity) && AppConfig.parentalOnoff) {
            ConfigItem parentalItem = new ConfigItem();
            parentalItem.type = ITEM_TYPE_SETTING;
            parentalItem.titleRes = R.string.mytv_parental_txt;
            parentalItem.iconRes = R.drawable.mytv_parental;
            items.add(parentalItem);
        }
        if (DeviceUtils.isMpt(activity)) {
            ConfigItem wifiOnlyItem = new ConfigItem();
            wifiOnlyItem.type = ITEM_TYPE_SETTING;
            wifiOnlyItem.titleRes = R.string.wifi_only_text;
            wifiOnlyItem.iconRes = R.drawable.mytv_wifi_only;
            items.add(wifiOnlyItem);
            // Subscribe and account-security rows exist only if the user was logged in when the
            // list was built. Account security also requires a USER_TYPE other than 5 and a
            // non-empty ACCOUNT_URL.
            if (ItvContext.isLogin()) {
                ConfigItem subscribeItem = new ConfigItem();
                subscribeItem.type = ITEM_TYPE_ACTION;
                subscribeItem.titleRes = R.string.mytv_subscribe_txt;
                subscribeItem.iconRes = R.drawable.mytv_subscribe_icon;
                subscribeItem.intent = new Intent(activity, WebFrameActivity.class);
                subscribeItem.intent.putExtra("action", 1);
                items.add(subscribeItem);
                if (ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0) != 5 && !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.domain.ACCOUNT_URL"))) {
                    ConfigItem accountSecurityItem = new ConfigItem();
                    accountSecurityItem.type = ITEM_TYPE_ACTION;
                    accountSecurityItem.titleRes = R.string.mytv_account_security_text;
                    accountSecurityItem.iconRes = R.drawable.mytv_account_security_icon;
                    accountSecurityItem.intent = new Intent(activity, WebFrameActivity.class);
                    accountSecurityItem.intent.putExtra("action", 11);
                    items.add(accountSecurityItem);
                }
            }
        }
        // The server parameter defaults to 1 when absent, so only an explicit other value hides
        // the change-password row when the app switch is on.
        if (AppConfig.changePasswordOnoff 
            && ItvContext.getParmInt("cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD", 1) == 1 
            && !DeviceUtils.isMpt(activity)) {
            ConfigItem changePasswordItem = new ConfigItem();
            changePasswordItem.type = ITEM_TYPE_SETTING;
            changePasswordItem.titleRes = R.string.mytv_change_password;
            changePasswordItem.iconRes = R.drawable.mytv_password;
            items.add(changePasswordItem);
        }
        if (ItvContext.smartServices.size() > 0) {
            for (int i = 0; i < ItvContext.smartServices.size(); i++) {
                ConfigItem serviceItem = new ConfigItem();
                SmartService service = ItvContext.smartServices.get(i);
                serviceItem.type = ITEM_TYPE_SERVICE;
                serviceItem.serviceName = service.getServiceName();
                serviceItem.imageUrl = service.getImageUrl();
                serviceItem.serviceUrl = service.getServiceUrl();
                // The login and browse flags arrive as strings, and only a value parsing to 1
                // enables them. If either parse throws, needLogin ends up false even if the first
                // parse succeeded, and browsable keeps whatever value it had.
                try {
                    serviceItem.needLogin = Integer.parseInt(service.getIsLogin()) == 1;
                    serviceItem.browsable = Integer.parseInt(service.getIsBrowse()) == 1;
                } catch (Exception e) {
                    serviceItem.needLogin = false;
                }
                items.add(serviceItem);
            }
        }
        if (!DeviceUtils.isMpt(activity)) {
            ConfigItem communityItem = new ConfigItem();
            communityItem.type = ITEM_TYPE_ACTION;
            communityItem.titleRes = R.string.title_community;
            communityItem.iconRes = R.drawable.mytv_community;
            communityItem.intent = new Intent(activity, WebFrameActivity.class);
            communityItem.intent.putExtra("action", 7);
            items.add(communityItem);
            ConfigItem appVersionItem = new ConfigItem();
            appVersionItem.type = ITEM_TYPE_SETTING;
            // The app version row checks for updates; the system version row below carries only a
            // subtitle, so tapping it does nothing.
            appVersionItem.titleRes = R.string.updade;
            // Shows the installed version name as the row's subtitle.
            appVersionItem.subtitle = Utils.getVersionName(activity);
            appVersionItem.iconRes = R.drawable.mytv_appversion;
            items.add(appVersionItem);
            ConfigItem systemVersionItem = new ConfigItem();
            systemVersionItem.type = ITEM_TYPE_SETTING;
            // For example, a device model M on Android 12 shows as "M(12)".
            systemVersionItem.subtitle = Build.MODEL + "(" + Build.VERSION.RELEASE + ")";
            systemVersionItem.iconRes = R.drawable.myprofile_sysversion;
            items.add(systemVersionItem);
        }
        // The about row needs the aboutDisplay switch and a non-empty self domain. onItemClick
        // lets this row open without a login.
        if (AppConfig.aboutDisplay && !StringUtils.isEmpty(ItvContext.getSelfDomain())) {
            ConfigItem aboutItem = new ConfigItem();
            aboutItem.type = ITEM_TYPE_ACTION;
            aboutItem.titleRes = R.string.title_about;
            aboutItem.iconRes = R.drawable.mytv_about;
            aboutItem.intent = new Intent(activity, WebFrameActivity.class);
            aboutItem.intent.putExtra("action", 5);
            items.add(aboutItem);
        }
        return items;
    }

    public void initView(View view) {
        // With no user id the cover is shown; refreshData checks the same condition and hides it
        // once a login has set the user id, so the fields are bound in either case.
        cover = view.findViewById(R.id.mytv_cover);
        if (StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
            cover.setVisibility(View.VISIBLE);
        }
        TextView logoText = view.findViewById(R.id.mytv_logo);
        loginGroup = view.findViewById(R.id.myitv_login_group);
        loginButton = view.findViewById(R.id.myitv_login_btn);
        // Logo taps open nothing. They only feed clickCount, which changes how some rows behave.
        logoText.setOnClickListener(view1 -> {
            onLogoClick(view1);
        });
        loginButton.setOnClickListener(clickListener);
        listView = view.findViewById(R.id.library_list);
        nameText = view.findViewById(R.id.myitv_login_name_txt);
        iptvNameText = view.findViewById(R.id.myitv_iptv_name_text);
        profileImage = view.findViewById(R.id.myitv_login_myprofile_img);
        // Must come last, because refreshData uses the fields bound above.
        refreshData();
    }

    /**
     * Shared by the login button and the profile image. It is a field so that one instance can be
     * set on both views.
     */
    private final View.OnClickListener clickListener = (v) -> {
        MyTvFragment.this.onViewClick(v);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myitv_layout, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onLoad() {
        // Re-reads the login state whenever the host signals a load.
        refreshData();
    }

    @Override
    public void onResume() {
        // Refreshes on every return to this screen, so changes made in the login, profile or
        // account screens show up.
        refreshData();
        super.onResume();
    }

    /**
     * While USER_ID is empty this returns early, leaving the cover visible and the list without an
     * adapter. Otherwise each call creates a new adapter and item listener, so the adapter field
     * always matches the list, as the notifyDataSetChanged calls need.
     */
    public void refreshData() {
        if (StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
            return;
        }
        cover.setVisibility(View.GONE);
        adapter = new ConfigAdapter(activity, initData());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MyTvFragment.this.onItemClick(parent, view, position, id);
        });
        refreshLoginState();
    }

    /**
     * A forced update finishes the host activity. Exceptions from the check are printed and
     * otherwise ignored.
     */
    public void checkUpdate() {
        try {
            new VersionUpdate(activity).checkVersion(VersionUpdate.CheckType.SETTING, new VersionUpdate.UpdateCallback() {
                @Override
                public void forceExit(boolean isForce) {
                    if (isForce) {
                        activity.finish();
                    }
                }

                @Override
                public void acquirePermission() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins five fields with "$": the device from VideoSdk, the user id, DeviceModel's prop name,
     * the literal "null" and the channel code. For example, device D, user U, prop P and an empty
     * platform tag give "D$U$P$null$null".
     */
    public String buildUkey() {
        StringBuilder data = new StringBuilder();
        data.append(VideoSdk.getDevice());
        data.append("$");
        data.append(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"));
        data.append("$");
        data.append(DeviceModel.getPropname());
        data.append("$");
        data.append("null");
        data.append("$");
        data.append(getChannelCode());
        Logger.debugOnly("itvapp", "data.toString()=" + data.toString());
        return data.toString();
    }

    /**
     * Negative-button handler of the verify dialog. It does nothing itself, and AlertDialog still
     * dismisses the dialog after the click.
     */
    private static void ignoreDialog(DialogInterface di, int which) {
    }

    @Override
    public void onLoginFailed() {
    }

    /**
     * Holds the tapped row so that a successful login can replay it. Success refreshes the screen,
     * then starts an action row's intent with the slide animation, or opens the verify dialog with
     * the same type that onItemClick would choose. Unlike onItemClick, it ignores clickCount.
     */
    public class ItemCallback implements LoginDialog.LoginCallback {
        private final ConfigItem item;

        public ItemCallback(ConfigItem item) {
            this.item = item;
        }

        @Override
        public void failure(Throwable e) {
            DialogHelper.showNetErrorDialog(activity, e.getMessage(), new DialogHelper.DialogCallback() {
                @Override
                public void retry(String msg) {
                    // Each retry uses a fresh callback for the same row, so success still replays
                    // it.
                    requireLogin(new ItemCallback(item), false);
                }

                @Override
                public void cancel(String msg) {
                }
            });
        }

        @Override
        public void success() {
            refreshData();
            if (item.type == ITEM_TYPE_ACTION) {
                activity.startActivity(item.intent);
                activity.overridePendingTransition(R.anim.sliding_left_in, R.anim.sliding_left_out);
            } else if (item.type == ITEM_TYPE_SETTING) {
                int titleRes = item.titleRes;
                if (titleRes == R.string.mytv_change_password) {
                    showVerifyDialogFromInner(MyTvFragment.this, 1);
                } else if (titleRes == R.string.mytv_parental_txt) {
                    if (AppPreferences.getInstance(activity).isPublicParentalOn()) {
                        showVerifyDialogFromInner(MyTvFragment.this, 3);
                    } else {
                        showVerifyDialogFromInner(MyTvFragment.this, 2);
                    }
                }
            }
        }
    }

    /**
     * Gives the anonymous callback inside login a static route to the private login method.
     */
    public static void loginFromInner(MyTvFragment fragment) {
        fragment.login();
    }

    /**
     * Lets ItemCallback open the private verify dialog with the type that matches its row.
     */
    public static void showVerifyDialogFromInner(MyTvFragment fragment, int type) {
        fragment.showVerifyDialog(type);
    }
}
