/*
 * Builds and shows the app's dialogs. Thin factories wrap the dialog2 classes, and
 * createAlertDialog builds styled one- or two-button alerts whose buttons forward to a
 * CommonDialog.ButtonListener. showErrorCodeDialog and getNetErrorDialog turn an error code into a
 * message and a button set. The login-entry and language pickers fill the shared static groupList
 * and show it through GroupListAdapter; their click handlers read the tapped entry back from that
 * same list, save it to AppPreferences and restart into SplashActivity or MainActivity. Because
 * currentActivity, currentDialog, groupList and callback are static and shared, each picker or
 * network-error dialog must be built before its clicks arrive, and building another one replaces
 * the state the earlier one reads.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.PackageInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.mobile.tv.activity.BaseActivity;
import cn.drarito.mobile.tv.activity.ErrorNotifyActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.model.AccountStore;

import com.iptv.mpt.mm.R;

import app.adapter.PackageAdapter;
import config.AppConfig;
import app.dialog2.CommonDialog;
import app.dialog2.DialogButtonHandler;
import app.dialog2.FirstLoginDialog;
import app.dialog2.ListDialog;
import app.dialog2.LoginDialog;
import app.dialog2.NetworkDisconnectDialog;
import app.dialog2.PackageDialog;
import app.dialog2.PasswordDialog;
import app.dialog2.StbListDialog;
import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialogHelper {
    /**
     * Entries of whichever picker was built last; the click handlers index it by list position, so
     * its order must match the rows the adapter shows.
     */
    private static List<GroupInfo> groupList;//选项列表（登录入口或语言）
    /**
     * Activity of the most recent picker or network-error dialog; the click handlers use it for
     * preferences, intents and finish().
     */
    private static Activity currentActivity;
    /**
     * Picker dialog that the item-click handlers cancel once a choice is saved.
     */
    private static AlertDialog currentDialog;

    /**
     * Callback of the most recently built network-error dialog; each dialog's button lambdas put
     * their own callback back here before delegating.
     */
    private static DialogCallback callback;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DialogHelper() {
    }

    /**
     * Receives the error code string given to getNetErrorDialog when the user taps Cancel or
     * Retry.
     */
    public interface DialogCallback {
        void cancel(String errCode);

        void retry(String errCode);
    }

    //区域列表对话框
    public static ListDialog creatListDialog(Activity activity) {
        return new ListDialog(activity);
    }

    public static LoginDialog creatLoginDialog(Activity activity,
                                               LoginDialog.LoginCallback callback, boolean mustPassword) {
        return new LoginDialog(activity, callback, mustPassword);
    }

    public static PackageDialog creatPackageDialog(Activity activity,
                                                   List<PackageInfo> packageInfos, AdapterView.OnItemClickListener listener) {
        // Wires a PackageAdapter over the given packages into the dialog and forwards row taps to
        // the caller's listener; the dialog is returned without being shown.
        PackageDialog packageDialog = new PackageDialog(activity);
        PackageAdapter packageAdapter = new PackageAdapter(activity, packageInfos);
        packageDialog.setListAdapter(packageAdapter);
        packageDialog.setOnItemClickListener(listener);
        return packageDialog;
    }


    /**
     * Two-button variant with the standard OK label on the left (positive) button and Cancel on
     * the right (negative) button.
     */
    public static AlertDialog createAlertDialog(final Context context, final CommonDialog.ButtonListener listener) {
        return createAlertDialog(context, context.getString(R.string.btn_ok), context.getString(R.string.btn_cancel), listener);
    }
    /**
     * One-button alert whose positive button calls leftBtnClick and then cancels the dialog. Being
     * non-cancelable, it cannot be closed by back press or an outside touch, only by the button.
     */
    public static AlertDialog createAlertDialog(final Context context, String btnName, CommonDialog.ButtonListener listener ) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton(
                        btnName,
                        (dialog1, which) -> {
                            listener.leftBtnClick(dialog1);
                            dialog1.cancel();
                        })
                .setCancelable(false)
                .create();
        // Buttons exist only once the dialog is shown, so the text style is applied in the show
        // listener; calling getButton before show would give null.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(context, R.style.DialogButton));
        return dialog;    }
    /**
     * The left label goes on the positive button and calls leftBtnClick, the right label on the
     * negative button and calls rightBtnClick; both then cancel the dialog.
     */
    public static AlertDialog createAlertDialog(final Context context, String btnNameLeft, String btnNameRight, CommonDialog.ButtonListener listener ) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setPositiveButton(
                        btnNameLeft,
                        (dialog1, which) -> {
                            listener.leftBtnClick(dialog1);
                            dialog1.cancel();
                        })
                .setNegativeButton(btnNameRight ,(dialog1, which) -> {
                    listener.rightBtnClick(dialog1);
                    dialog1.cancel();
                })
                .setCancelable(false)
                .create();

        // Styles both buttons on show, for the same reason as the one-button variant.
        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextAppearance(context, R.style.DialogButton);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(context, R.style.DialogButton);
        });
        return dialog;
    }

    public static FirstLoginDialog createFirstLoginDialog(Activity activity,
                                                          CommonDialog.ButtonListener listener, boolean isCanCel) {
        return new FirstLoginDialog(activity, listener, isCanCel);
    }

    public static PasswordDialog createPasswordDialog(Activity activity, CommonDialog.ButtonListener listener) {
        return new PasswordDialog(activity, listener);
    }

    /**
     * 后门入口选择
     */
    public static AlertDialog getBackDoorDialog(final Activity activity) {
        // Setting the shared activity and list here is what onDomainItemClick reads later, so this
        // must run before any row is tapped.
        currentActivity = activity;
        initGroupList();

        String[] domains = new String[groupList.size()];
        for (int index = 0; index < groupList.size(); index++) {
            domains[index] = groupList.get(index).getName();
        }
        View dialogView = LayoutInflater.from(currentActivity).inflate(R.layout.single_choice_list_layout, null);
        ListView listView = dialogView.findViewById(R.id.single_listView);
        TextView title = dialogView.findViewById(R.id.single_title);
        title.setText("Select Login Entry");
        // The adapter marks the row whose id equals the value saved under the same key
        // onDomainItemClick writes: domain_user_center when the login center is on, domain
        // otherwise.
        listView.setAdapter(new GroupListAdapter(currentActivity, groupList, AppConfig.loginCenterOnoff ? "domain_user_center" : "domain"));
        listView.setOnItemClickListener((parent, view, position, id) -> onDomainItemClick(parent, view, position, id));

        // Stored so the click handler can cancel it after saving the choice.
        currentDialog = new AlertDialog.Builder(currentActivity).setView(dialogView).create();
        return currentDialog;
    }

    /**
     * 语言选择列表
     */
    public static AlertDialog getLanguageDialog(final Activity activity) {
        currentActivity = activity;
        // A fresh list replaces whatever the login-entry picker left, so only this picker's clicks
        // map to the right entries afterwards.
        groupList = new ArrayList<>();

        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            String currentLanguage = locale.getLanguage();
            String currentCountry = locale.getCountry();

            // Only language-only locales pass. For example, zh passes and zh_CN is skipped, so
            // each entry is a bare language code.
            if (!StringUtils.isEmpty(currentCountry)) {
                continue;
            }

            // English is always offered; Thai, Burmese and Chinese appear only when their
            // AppConfig switch is on.
            boolean isEn = "en".equals(currentLanguage);
            boolean isTh = AppConfig.supportThailand && "th".equals(currentLanguage);
            boolean isMy = AppConfig.supportBurma && "my".equals(currentLanguage);
            boolean isZh = AppConfig.supportChinese && "zh".equals(currentLanguage);
            if (!(isEn || isTh || isMy || isZh)) {
                continue;
            }

            // Skips a code already in the list, so the list holds each language id once even if
            // several locales share it.
            boolean isValid = true;
            for (GroupInfo info : groupList) {
                String id = info.getId();
                if (id.equals(currentLanguage)) {
                    isValid = false;
                    break;
                }
            }

            if (isValid) {
                GroupInfo info = new GroupInfo();
                info.setId(locale.getLanguage());
                // The label is the language's name written in that same language, so each entry
                // reads in its own script whatever the current UI language.
                info.setName(locale.getDisplayLanguage(locale));
                groupList.add(info);
            }
        }

        String[] languages = new String[groupList.size()];
        for (int index = 0; index < groupList.size(); index++) {
            languages[index] = groupList.get(index).getName();
        }
        View dialogView = LayoutInflater.from(currentActivity).inflate(R.layout.single_choice_list_layout, null);
        ListView listView = dialogView.findViewById(R.id.single_listView);
        View divider = LayoutInflater.from(currentActivity).inflate(R.layout.list_divider, null);
        // The footer is added as not selectable, so it takes no clicks and row positions still
        // match groupList indices.
        listView.addFooterView(divider, null, false);
        listView.setAdapter(new GroupListAdapter(currentActivity, groupList, "language"));
        listView.setOnItemClickListener((parent, view, position, id) -> onLanguageItemClick(parent, view, position, id));

        currentDialog = new AlertDialog.Builder(currentActivity).setView(dialogView).create();
        return currentDialog;
    }

    public static NetworkDisconnectDialog createRemoteNetworkDisconnectDialog(Activity activity, CommonDialog.ButtonListener buttonListener){
        return new NetworkDisconnectDialog(activity,buttonListener);
    }

    /**
     * 获得网络错误弹出窗口
     */
    public static AlertDialog getNetErrorDialog(Activity activity, String errCode, DialogCallback callback) {
        return getNetErrorDialog(activity, errCode, callback, false);
    }

    /**
     * Rebuilds groupList with a fixed set of login entries: the id is the host saved as the chosen
     * domain, and the name is the shown label. With loginCenterOnoff only the two type 2 entries
     * are added and the method returns early; otherwise only the type 1 entries are added, in the
     * order listed here, which is the display order.
     */
    private static void initGroupList() {
        groupList = new ArrayList<>();

        if (AppConfig.loginCenterOnoff) {
            GroupInfo domain1 = new GroupInfo();
            domain1.setName("运营商A");
            domain1.setId("login.operator-a.example");
            domain1.setType(2);
            groupList.add(domain1);

            GroupInfo domain2 = new GroupInfo();
           domain2.setName("北京测试中心");
            domain2.setType(2);
            domain2.setId("mobile.test.vendor.example");
            groupList.add(domain2);

            return;
        }

        GroupInfo domain3 = new GroupInfo();
        domain3.setName("运营商B");
        domain3.setType(1);
        domain3.setId("login.operator-b.example");
        groupList.add(domain3);

        GroupInfo domain4 = new GroupInfo();
        domain4.setName("重庆");
        domain4.setType(1);
        domain4.setId("login.stb.operator-c.example");
        groupList.add(domain4);

        GroupInfo domain5 = new GroupInfo();
        domain5.setName("泰国");
        domain5.setType(1);
        domain5.setId("loginboss.operator-d.example");
        groupList.add(domain5);

        GroupInfo domain10 = new GroupInfo();
        domain10.setName("运营商E");
        domain10.setType(1);
        domain10.setId("login.operator-e.example");
        groupList.add(domain10);

        GroupInfo domain11 = new GroupInfo();
        domain11.setName("运营商F");
        domain11.setType(1);
        domain11.setId("login.iptv.operator-f.example");
        groupList.add(domain11);

        GroupInfo domain6 = new GroupInfo();
        domain6.setName("aaa.operator-f.test.vendor.example");
        domain6.setType(1);
        domain6.setId("aaa.operator-f.test.vendor.example");
        groupList.add(domain6);

        GroupInfo domain7 = new GroupInfo();
        domain7.setName("北京测试");
        domain7.setId("aaa.test.vendor.example");
        domain7.setType(1);
        groupList.add(domain7);

        GroupInfo domain8 = new GroupInfo();
        domain8.setName("北京测试2");
        domain8.setId("aaa2.test.vendor.example");
        domain8.setType(1);
        groupList.add(domain8);

        GroupInfo domain9 = new GroupInfo();
        domain9.setName("aaa3.test");
        domain9.setId("aaa3.test.vendor.example");
        domain9.setType(1);
        groupList.add(domain9);

        GroupInfo domain22 = new GroupInfo();
        domain22.setName("山东默认");
        domain22.setType(1);
        domain22.setId("login.operator-g.example");
        groupList.add(domain22);


        GroupInfo domain12 = new GroupInfo();
        domain12.setName("拟真环境");
        domain12.setType(1);
        domain12.setId("login.sim.example");
        groupList.add(domain12);

        GroupInfo domain13 = new GroupInfo();
        domain13.setType(1);
        domain13.setName("运营商H");
        domain13.setId("login.operator-h.example");
        groupList.add(domain13);

        GroupInfo domain14 = new GroupInfo();
        domain14.setType(1);
        domain14.setName("运营商I");
        domain14.setId("login.operator-i.example");
        groupList.add(domain14);

        GroupInfo domain15 = new GroupInfo();
        domain15.setType(1);
        domain15.setName("运营商J");
        domain15.setId("login.operator-j.example");
        groupList.add(domain15);

        GroupInfo domain16 = new GroupInfo();
        domain16.setType(1);
        domain16.setName("运营商K");
        domain16.setId("login.operator-k.example");
        groupList.add(domain16);

        GroupInfo domain17 = new GroupInfo();
        domain17.setName("运营商L");
        domain17.setId("iptv.operator-l.example");
        domain17.setType(1);
        groupList.add(domain17);

        GroupInfo domain18 = new GroupInfo();
        domain18.setName("运营商M");
        domain18.setType(1);
        domain18.setId("login.operator-m.example");
        groupList.add(domain18);

        GroupInfo domain19 = new GroupInfo();
        domain19.setName("北京演示");
        domain19.setType(1);
        domain19.setId("login.demo.vendor.example");
        groupList.add(domain19);

        GroupInfo domain20 = new GroupInfo();
        domain20.setName("运营商N");
        domain20.setType(1);
        domain20.setId("login.operator-n.example");
        groupList.add(domain20);
    }

    /**
     * Saves the tapped entry's id under the preference key for the current mode. In login-center
     * mode it also sets isfirstlogin and login_center_onoff and calls clear on LoginNodeManager;
     * otherwise it turns login_center_onoff off.
     */
    private static void onDomainItemClick(AdapterView<?> parent, View view, int position, long id) {
        GroupInfo groupInfo = groupList.get(position);
        if (AppConfig.loginCenterOnoff) {
            AppPreferences.getInstance(currentActivity).saveStringSP("domain_user_center", groupInfo.getId());
            AppPreferences.getInstance(currentActivity).saveBooleanSP("isfirstlogin", true);
            AppPreferences.getInstance(currentActivity).saveBooleanSP("login_center_onoff", true);
            LoginNodeManager.getInstance().clear();
        } else {
            AppPreferences.getInstance(currentActivity).saveStringSP("domain", groupInfo.getId());
            AppPreferences.getInstance(currentActivity).saveBooleanSP("login_center_onoff", false);
        }

        // The active user and the stored accounts are wiped, so no account from the previous entry
        // survives the switch.
        AccountStore.setActiveUser(currentActivity, "");
        AccountStore.clearAccounts(currentActivity);

        // The picker is cancelled and the current activity finished, then SplashActivity is
        // started so the app comes back up against the saved entry.
        currentDialog.cancel();

        currentActivity.finish();
        Intent intent = new Intent(currentActivity, SplashActivity.class);

        currentActivity.startActivity(intent);
    }

    private static void onLanguageItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 强制清缓存
        CacheManager.forceClearAll();

        GroupInfo groupInfo = groupList.get(position);
        AppPreferences.getInstance(currentActivity).saveStringSP("language", groupInfo.getId());
        AppPreferences.getInstance(currentActivity).savePreferences(); //提交数据

        currentDialog.cancel();

        Intent intent = new Intent(currentActivity, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task and starts
        // a new MainActivity, which receives R.id.radio_myitv under the ID extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ID", R.id.radio_myitv);
        currentActivity.startActivity(intent);
    }

    /**
     * 展示错误弹出
     */
    public static void showErrorCodeDialog(final BaseActivity baseActivity, VedioBaseInfo videoInfo, ItvException e, String error) {
        // getDisplayCode selects the branch. Each case group either builds its own dialog or only
        // settles the message text and leaves alertDialog null for the Cancel/Retry fallback
        // below.
        int errorCode = e.getDisplayCode();

        DialogButtonHandler buttonHandler = new DialogButtonHandler(baseActivity, videoInfo, e);
        AlertDialog alertDialog = null;
        switch (errorCode) {
            case 101508:
            case 202013:
            case 202014:
            case 202015:
            case 202016:
            case 202017:
            case 210102:
            case 210301:
            case 302017:
            case 302013:
            case 302014:
            case 302015:
            case 302016:
                // Single Cancel button. 101508 always uses the fixed 508 text, even when a message
                // was passed; the other codes keep a non-empty message. Of the listed codes only
                // 210102 and 210301 lie strictly between 202017 and 302013, so they default to
                // error__301 and the rest default to error__no_play.
                alertDialog = createAlertDialog(baseActivity,
                        baseActivity.getString(R.string.btn_cancel), buttonHandler);
                if (errorCode == 101508) {
                    error = baseActivity.getString(R.string.error__508);
                } else if (errorCode > 202017 && errorCode < 302013) {
                    if (StringUtils.isEmpty(error)) {
                        error = baseActivity.getString(R.string.error__301);
                    }
                } else {
                    if (StringUtils.isEmpty(error)) {
                        error = baseActivity.getString(R.string.error__no_play);
                    }
                }
                //拼接错误码
                error += "<br/>(" + errorCode + ")";
                alertDialog.setMessage(StringUtils.fromHtml(error));
                break;
            // No dialog is built here; the fallback below adds Cancel and Retry buttons.
            case 202022:
            case 302022:
                if (StringUtils.isEmpty(error)) {
                    error = baseActivity.getString(R.string.error__2022);
                }
                break;
            case 202034:
            case 202036:
            case 202057:
            case 202053:
            case 202054:
            case 202056:
                // With a non-empty self domain and a code other than 202057, 202054 gets Cancel
                // plus More options only when the MORE_OPTIONS parameter is set (Cancel alone
                // otherwise), and the other codes get Cancel plus Order. 202057, or an empty self
                // domain, gives a single OK.
                if (errorCode != 202057 && !StringUtils.isEmpty(ItvContext.getSelfDomain())) {
                    if (errorCode == 202054) {
                        //order_more_btn
                        String text = ItvContext.getParm("cn.drarito.api.config.param.MORE_OPTIONS");
                        if (!StringUtils.isEmpty(text)) {
                            alertDialog = createAlertDialog(baseActivity, baseActivity
                                    .getString(R.string.btn_cancel), baseActivity.getString(R.string.more_options_btn),
                                    buttonHandler);
                        } else {
                            alertDialog = createAlertDialog(baseActivity, baseActivity
                                    .getString(R.string.btn_cancel), buttonHandler);
                        }
                    } else {
                        alertDialog = createAlertDialog(baseActivity, baseActivity
                                        .getString(R.string.btn_cancel), baseActivity.getString(R.string.btn_order),
                                buttonHandler);
                    }

                } else {
                    alertDialog = createAlertDialog(baseActivity, baseActivity
                            .getString(R.string.btn_ok), buttonHandler);
                }
                // A default text is plain, so the code and client IP are joined with a newline and
                // set as they are; a caller's message is treated as HTML and joined with <br/>.
                // 202057 never gets the code and IP suffix.
                if (StringUtils.isEmpty(error)) {
                    if (errorCode == 202034) {
                        error = baseActivity.getString(R.string.error_2034);
                    } else if (errorCode == 202036) {
                        error = baseActivity.getString(R.string.error_2036);
                    } else if (errorCode == 202053) {
                        error = baseActivity.getString(R.string.mpt2053_permission_denied);
                    } else if (errorCode == 202054) {
                        error = baseActivity.getString(R.string.mpt2054_permission_denied);
                    } else if (errorCode == 202056) {
                        error = baseActivity.getString(R.string.download_permission_202056);
                    } else if (errorCode == 202057) {
                        error = baseActivity.getString(R.string.copyright_expired);
                        // The play kind is set to download on the same exception object that was
                        // handed to DialogButtonHandler above.
                        e.setPk(PlayUrl.PlayKindType.DOWNLOAD.value);
                    }

                    if (errorCode != 202057) {
                        error = error + "\n(" + e.getDisplayCode() + ", IP:"
                                + e.getClientIp() + ")";
                    }
                    alertDialog.setMessage(error);
                } else {
                    if (errorCode != 202057) {
                        error = error + "<br/>(" + e.getDisplayCode() + ", IP:"
                                + e.getClientIp() + ")";
                    }
                    alertDialog.setMessage(StringUtils.fromHtml(error));
                }
                break;
            // Falls through to the Cancel/Retry fallback, using the 101651 text when no message
            // was given.
            case 101651:
                if (StringUtils.isEmpty(error)) {
                    error = baseActivity.getString(R.string.error_101651);
                }
                break;
            // Any other code: an empty message becomes error_permission when the raw error code is
            // 655, and the generic error_519999 otherwise. A caller's message is kept.
            default:
                if (StringUtils.isEmpty(error)) {
                    if (e.getErrorCode() == 655) {
                        error = baseActivity.getString(R.string.error_permission);
                    } else {
                        error = baseActivity.getString(R.string.error_519999);
                    }
                }
        }
        // Reached for 202022, 302022, 101651 and the default case. The fallback adds Cancel and
        // Retry and appends the code after an HTML line break; 202022 with no message, for
        // example, shows the 2022 text and then (202022).
        if (alertDialog == null) {
            alertDialog = createAlertDialog(baseActivity, baseActivity
                            .getString(R.string.btn_cancel), baseActivity.getString(R.string.retry),
                    buttonHandler);
            // 拼接错误码
            error += "<br/>(" + errorCode + ")";
            alertDialog.setMessage(StringUtils.fromHtml(error));
        }

        // Every path's dialog is made non-cancelable before showing, so only a button closes it.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public static void showSTBListDialog(Activity activity, StbListDialog.ConnectCallback callback) {
        // Built and shown at once; nothing is returned for later dismissal.
        StbListDialog dialog = new StbListDialog(activity, callback);
        dialog.show();
    }

    /**
     * 展示网络错误弹出窗口
     */
    public static void showNetErrorDialog(Activity activity, String errCode, DialogCallback callback) {
        // Detailed display starts off, but the four-argument method still turns it on when no
        // specific message is found.
        getNetErrorDialog(activity, errCode, callback).show();
    }

    /**
     * 获得网络错误弹出窗口
     */
    public static AlertDialog getNetErrorDialog(Activity activity, String errCode, DialogCallback callback, boolean detaileDisplay) {
        // Stores the activity and callback in the shared fields; the button lambdas below keep
        // this call's callback and restore it before delegating.
        currentActivity = activity;
        DialogHelper.callback = callback;

        // A localized text from Globalization wins; the built-in mapping below runs only when that
        // text is empty.
        String msg = Globalization.getInstance().obtaionCode(currentActivity, errCode);
        if (StringUtils.isEmpty(msg)) {
            // 311002, 302039 and 302018 have their own texts, and 302013 to 302017 share
            // error_user. Anything else, including a null code, gets error_519999 and forces the
            // Details button. A non-numeric code such as "abc" throws in parseInt and leaves the
            // message empty, with Details unchanged.
            try {
                if (errCode != null && "311002".equals(errCode)) {
                    msg = currentActivity.getString(R.string.password_check_error);
                } else if (errCode != null && "302039".equals(errCode)) {
                    msg = currentActivity.getString(R.string.no_user);
                } else if (errCode != null && "302018".equals(errCode)) {
                    msg = currentActivity.getString(R.string.error_location);
                } else if ((errCode != null && Integer.parseInt(errCode) >= 302013 && Integer
                        .parseInt(errCode) <= 302017)) {
                    msg = currentActivity.getString(R.string.error_user);
                } else {
                    msg = currentActivity.getString(R.string.error_519999);
                    detaileDisplay = true;
                }
            } catch (Exception e) {
                msg = "";
            }//-->end try...catch
        }//-->end if

        // The code follows the text in brackets unless it is empty; 302039, for example, shows the
        // no_user text and then (302039). The Retry label becomes retry_anonymous when the
        // activity is a MultiNodeActivity.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(StringUtils.isEmpty(errCode) ? msg : (msg + "(" + errCode + ")"))
                .setPositiveButton(currentActivity.getString(currentActivity instanceof MultiNodeActivity? R.string.retry_anonymous : R.string.retry), (dialog1, which) -> {
                    // Restores this dialog's callback, because a later getNetErrorDialog call may
                    // have replaced the shared field since this dialog was built.
                    DialogHelper.callback = callback;
                    onRetryClick(errCode, dialog1, which);
                })
                .setNegativeButton(currentActivity.getString(R.string.btn_cancel), (dialog1, which) -> {
                    DialogHelper.callback = callback;
                    onCancelClick(errCode, dialog1, which);
                }).
                create();

        // Details is added as the neutral button only on request or after the generic fallback
        // message.
        if (detaileDisplay) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.details), (dialog1, which) -> onDetailsClick(activity, dialog1, which));
        }

        // Button styling waits for show, because the buttons do not exist before then.
        dialog.setOnShowListener(dialogInterface -> styleAllButtons(dialog, activity, dialogInterface));

        return dialog;
    }

    public static void showNetErrorDialog(Activity activity, String errCode, DialogCallback callback, boolean detaileDisplay) {
        getNetErrorDialog(activity, errCode, callback, detaileDisplay).show();
    }

    /**-----------------------------------------------内部方法------------------------------------------------------------------------------------------------------------**/
    private static void onRetryClick(String errCode, DialogInterface dialogInterface, int i) {
        // Uses the callback stored by the clicked dialog just before this runs, which is the one
        // this dialog was built with. The dialog still closes through AlertDialog's
        // default dismiss-on-click.
        callback.retry(errCode);
    }

    /**
     * Notifies the callback and then dismisses the dialog explicitly.
     */
    private static void onCancelClick(String errCode, DialogInterface dialogInterface, int i) {
        callback.cancel(errCode);
        dialogInterface.dismiss();
    }

    private static void onDetailsClick(Activity activity, DialogInterface dialogInterface, int i) {
        // Opens ErrorNotifyActivity and finishes the current activity; with a null activity the
        // tap does nothing.
        if (null != activity) {
            activity.startActivity(new Intent(activity, ErrorNotifyActivity.class));
            activity.finish();
        }
    }

    private static void styleAllButtons(AlertDialog alertDialog, Activity activity, DialogInterface dialogInterface) {
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextAppearance(activity, R.style.DialogButton);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextAppearance(activity, R.style.DialogButton);
        // getButton gives null for the neutral slot when no Details button was added, hence the
        // check; getNetErrorDialog always sets the other two buttons.
        Button detailsButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (detailsButton != null) {
            detailsButton.setTextAppearance(activity, R.style.DialogButton);
        }
    }

    /**-----------------------------------------------适配器------------------------------------------------------------------------------------------------------------**/
    public static class GroupListAdapter extends BaseAdapter {

        private final Context context;
        private final List<GroupInfo> groupInfos;
        /**
         * Preference key whose saved value decides which row shows the check icon.
         */
        private final String dataKey;

        public GroupListAdapter(Context context, List<GroupInfo> groupInfos, String dataKey) {
            this.context = context;
            this.groupInfos = groupInfos;
            this.dataKey = dataKey;
        }

        @Override
        public int getCount() {
            return groupInfos.size();
        }

        @Override
        public GroupInfo getItem(int i) {
            return groupInfos.get(i);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is passed; its views are kept in a
            // ViewHolder tag, so recycled rows skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.single_choice_item_layout, null);
                viewHolder.nameText = convertView.findViewById(R.id.single_item_text);
                viewHolder.iconView = convertView.findViewById(R.id.single_item_icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupInfo groupInfo = getItem(position);
            // The Burmese entry shows a fixed Unicode label instead of the display name from
            // Locale.
            if ("my".equalsIgnoreCase(groupInfo.getId())) {
                // 缅语语言自定义描述
                viewHolder.nameText.setText("\u1019\u103c\u1014\u103a\u1019\u102c");
            } else {
                viewHolder.nameText.setText(groupInfo.getName());
            }

            // With nothing saved under dataKey, the row whose id matches LanguageUtils' default
            // language gets the icon; otherwise the row whose id equals the saved value does,
            // ignoring case. A saved "th", for example, marks only the th row.
            String currentData = AppPreferences.getInstance(context).getStringSP(dataKey, null);
            if (StringUtils.isEmpty(currentData) && groupInfo.getId().equalsIgnoreCase(LanguageUtils.getDefaultLanguage(context))) {
                // 默认保留
                viewHolder.iconView.setVisibility(View.VISIBLE);
            } else if (groupInfo.getId().equalsIgnoreCase(currentData)) {
                // 用户选中
                viewHolder.iconView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space in the layout, so checked and unchecked rows
                // line up the same.
                viewHolder.iconView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Holds a row's text and icon views, stored as the row view's tag for reuse.
         */
        public class ViewHolder {
            public TextView nameText;
            public ImageView iconView;
        }
    }
}
