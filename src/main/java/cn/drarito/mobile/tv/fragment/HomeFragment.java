/*
 * Drives the home screen: a 16:9 carousel of hot links that scrolls by itself, placed as the
 * header of a grouped list, plus a top bar whose buttons depend on device type, package name,
 * login state and server parameters. load() asks the DAOs for carousel and group data, and the two
 * callback fields fill the gallery and the list when results arrive. A Timer posts message 0 to
 * uiHandler every five seconds, which moves the carousel on by one; the timer is restarted on
 * resume, on touch-up and after data loads, and is cancelled on pause, stop and touch-down. An
 * action that needs login stores its Intent in pendingIntent, and ensureLogin opens it once login
 * succeeds.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.HotLinkDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioDetailDAO;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLogin;
import cn.drarito.framework.vedio.api.v3.request.aaa.UserPackagesRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.activity.SearchActivity;
import cn.drarito.mobile.tv.activity.SwitchAccountActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.activity.continuecallback.ContinueCallback;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.widget.IteratorRadioGroup;

import config.AppConfig;
import config.DeviceUtils;

import app.adapter.HomeGroupAdapter;
import app.adapter.HotLinkAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.dialog.AppPreferences;
import app.dialog.ChannelListManager;
import app.dialog.DialogHelper;
import app.dialog.SmartManager;
import app.account.LogoutCallback;
import app.dialog2.LoginDialog.LoginCallback;
import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;

import handler.SafeHandler;

import com.bumptech.glide.Glide;

import crypto.TripleDesCodec;

import report.ReportManager;

/**
 * Handles item clicks from both the carousel and the group list, and view clicks from the node
 * image and the cancel entry of the logged-in popup.
 */
public class HomeFragment extends MainFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * 遥控器图标
     */
    private ImageView remoteButton;
    /**
     * 搜索图标
     */
    private ImageView searchButton;
    /**
     * 网络图标
     */
    private ImageView netTypeLogo;
    /**
     * 注销身份的等待条
     */
    private View logoffLoading;
    /**
     * 切换账号按钮
     */
    private View switchAccountButton;
    private final int initialValue = 0;
    /**
     * 轮播的栏目
     */
    private Gallery hotLinkGallery = null;
    /**
     * 轮播的页面
     */
    private IteratorRadioGroup pointGroup;
    /**
     * Holds the carousel as a header view, so the carousel scrolls together with the group rows.
     */
    private ListView groupList = null;
    /**
     * 已登录用户的弹窗
     */
    private PopupWindow loginPopup;
    /**
     * 默认的显示logo
     */
    private ImageView leftTopLogo;
    /**
     * 切换多节点
     */
    private ImageView nodeImage;
    /**
     * 节点名称
     */
    private TextView nodeName;
    private ImageView midLogo;
    private View listLoading;
    private View galleryLoading;
    /**
     * 轮播的page页数，success函数中会得到总数，并且进行修改
     */
    private int pageCount;
    /**
     * Replaced on every startAutoScroll call, because a cancelled Timer cannot be scheduled again.
     */
    private Timer refreshTimer;
    /**
     * 登录成功后要启动的页面
     */
    private Intent pendingIntent = null;
    /**
     * 收到0消息时轮播栏滚动到下一张
     */
    private final SafeHandler uiHandler = new SafeHandler(new Handler.Callback() {
        // Message 0 comes from AutoScrollTask; faking a right-key press moves the gallery one item
        // forward, the same step a D-pad press makes. Any other message is left unhandled by
        // returning false.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                hotLinkGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                return true;
            }
            return false;
        }
    });

    /**
     * 加载图片到ImageView
     *
     * @param context
     */
    private void loadImage(Context context, ImageView iv, String url) {
        // A null view, an empty URL or a null context returns without touching the view.
        if (iv == null) {
            return;
        }
        if (StringUtils.isEmpty(url) || context == null) return;
        Glide.with(context).load(url).into(iv);
    }

    /**
     * Reloads both feeds and refreshes the account badges, even if onActivityCreated or onResume
     * has already called load().
     */
    @Override
    public void onLoad() {

        load();
        updateAccountState();
    }

    private void bindViews(ViewGroup root) {
        nodeImage = root.findViewById(R.id.image_node);
        leftTopLogo = root.findViewById(R.id.leftTopLogo);
        nodeName = root.findViewById(R.id.node_name);
        midLogo = root.findViewById(R.id.mid_logo_image);
        Gallery gallery = root.findViewById(R.id.home_hotlink_gallery);
        // The carousel height is 9/16 of the screen width, using integer math: a 1080 px wide
        // screen gives 1080 / 16 = 67, times 9 = 603 px.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams params = gallery.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = width / 16 * 9;
        gallery.setLayoutParams(params);

        groupList = root.findViewById(R.id.home_group_list);
        listLoading = root.findViewById(R.id.list_loading);
        // The gallery from the main layout only serves as a size template: it is removed, its
        // params sized above are copied into the list header, and the gallery that actually
        // receives data is the one inside that header.
        root.removeView(gallery);
        View header = activity.getLayoutInflater().inflate(R.layout.home_list_header_view, null);
        header.setLayoutParams(new AbsListView.LayoutParams(gallery.getLayoutParams()));
        groupList.addHeaderView(header);
        pointGroup = root.findViewById(R.id.point_group);

        hotLinkGallery = header.findViewById(R.id.home_header_hotlink_gallery);
        galleryLoading = root.findViewById(R.id.gallery_loading);
        // Starts fetching the mid logo right away; load() clears it and fetches it again later.
        loadImage(activity, midLogo, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
        logoffLoading = root.findViewById(R.id.logoff_loading);
        remoteButton = root.findViewById(R.id.home_remote);
        netTypeLogo = root.findViewById(R.id.mpt_net_type_logo);
        switchAccountButton = root.findViewById(R.id.btn_switch_account);
        searchButton = root.findViewById(R.id.btn_search);
    }

    /**
     * Counts logo taps over the fragment's whole life and is never reset.
     */
    private int secretClickCount = 0;

    /**
     * 点击到第10次时启用SecretKey，其余次数关闭
     *
     * @param v
     */
    private void onLogoTapped(View v) {
        // Only the tenth tap passes true; taps 1 to 9 and every tap after the tenth pass false.
        // Example: the eleventh tap gives 11 == 10, which is false, so the secret key is disabled
        // again.
        if (getActivity() instanceof MainActivity) {
            secretClickCount++;
            ((MainActivity) getActivity()).setSecretKeyEnable(secretClickCount == 10);
        }

    }

    private void onSearchClick(View v) {
        startActivity(new Intent(getContext(), SearchActivity.class));
    }

    /**
     * 遥控器的点击事件
     *
     * @param v 点击的控件
     */
    private void onRemoteClick(View v) {
        // Stored before the login check so that the success path of ensureLogin can open the
        // remote control after the user logs in.
        pendingIntent = new Intent(activity, RemoteControlActivity.class);
        if (ItvContext.isLogin()) {
            // The channel list load is triggered before the remote screen opens, the same as in
            // the post-login path of ensureLogin.
            ChannelListManager.getInstance().load(null);
            startActivity(pendingIntent);
            pendingIntent = null;
        } else {
            ensureLogin();
        }
    }

    /**
     * 右上方切换账号button的点击事件
     *
     * @param v
     */
    private void onSwitchAccountClick(View v) {
        activity.startActivity(new Intent(activity, SwitchAccountActivity.class));
    }

    /*******************************
     * onGalleryTouch 方法 主要是用来触摸时，暂停轮播栏轮播和重新开始轮播
     **********************************/
    private boolean onGalleryTouch(View v, MotionEvent event) {
        // Returns false so the gallery still receives the touch and can fling; only the
        // auto-scroll timer is paused while the finger is down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopAutoScroll();
                break;
            case MotionEvent.ACTION_UP:
                startAutoScroll();
                break;
        }
        return false;
    }


    /*
     * 尝试登录，成功后显示报停套餐、启动推送服务并打开等待中的页面
     * */
    private void ensureLogin() {
        // Retry on the failure dialog calls ensureLogin again, so the user can keep trying until
        // login works. Cancel does nothing and leaves pendingIntent set.
        requireLogin(new LoginCallback() {
            /**
             * 登陆失败
             *
             * @param e 失败的原因
             */
            @Override
            public void failure(Throwable e) {
                // 登录失败, 弹出提示框, 提供重新登陆、取消的按钮
                DialogHelper.showNetErrorDialog(activity, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String value) {
                        ensureLogin();
                    }

                    @Override
                    public void cancel(String value) {

                    }
                });
            }

            @Override
            public void success() {
                // Reloads first so the carousel and groups reflect the logged-in account.
                load();
                // 显示报停套餐
                showPackageTips();
                PushService.actionStart(activity);
                // 打开登录前等待中的页面
                if (pendingIntent != null) {
                    // Cleared after launch so a later login does not reopen the same page.
                    ChannelListManager.getInstance().load(null);
                    startActivity(pendingIntent);
                    pendingIntent = null;
                }
            }
        }, false);
    }

    /**
     * 显示报停套餐弹窗
     */
    private void showPackageTips() {
        // Cleared before the request and set back to true only on failure, so onResume repeats the
        // attempt while the user is logged in.
        AppConfig.packageTipsPending = false;
        // 获取报停套餐显示的条件
        int condition = ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2);
        // 如果不显示
        if (condition == 0) return;
        // 异步获取套餐信息
        new UserPackagesRequest(activity, 1000, 1).request(new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {
                UserPackagesRequest req = (UserPackagesRequest) request;
                List packages = null;
                // 获取报停的套餐
                int condition = ItvContext.getParmInt("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", 2);
                if (condition == 2) {
                    packages = req.getExpiredPackages();
                } else if (condition == 1) {
                    packages = req.getPackages();
                }
                // 如有报停套餐, 弹窗提示用户
                if (packages != null && packages.size() > 0) {

                    // No dialog is built when activity is null at the time the response arrives.
                    if (activity != null) {
                        DialogHelper.creatPackageDialog(activity, packages,
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    }
                                }).show();
                    }
                }
            }

            @Override
            public void failure(IRequest request, Throwable e) {
                AppConfig.packageTipsPending = true;
            }
        });
    }

    private void updateTopBar() {
        // With the login center switch on, the node image opens MultiNodeActivity through onClick
        // and the current node name is shown.
        if (AppConfig.loginCenterOnoff) {
            nodeImage.setOnClickListener(this);
            nodeName.setText(AppConfig.currentNode);
        } else {
            // With the switch off, every package except the one named here hides the node image,
            // node name and mid logo and shows the top-left logo instead. That logo loads from
            // LOGO_URL with the bundled drawable as placeholder, falls back to the drawable when
            // the URL is empty, and feeds taps to the secret-key counter.
            if (activity != null && !activity.getPackageName().equals("cn.drarito.mobile.bz")) {

                nodeImage.setVisibility(View.GONE);
                nodeName.setVisibility(View.GONE);
                midLogo.setVisibility(View.GONE);

                leftTopLogo.setVisibility(View.VISIBLE);
                //获取LOGO_URL
                if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL")))
                    Glide.with(activity).load(ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL")).placeholder(R.drawable.top_left_logo).into(leftTopLogo);
                else leftTopLogo.setImageResource(R.drawable.top_left_logo);

                leftTopLogo.setOnClickListener(this::onLogoTapped);
            }
        }

        // On MPT devices the search button replaces the remote button.
        if (DeviceUtils.isMpt(activity)) {
            remoteButton.setVisibility(View.GONE);
            searchButton.setOnClickListener(this::onSearchClick);
            searchButton.setVisibility(View.VISIBLE);
        } else {
            if (activity.getPackageName().equals("cn.drarito.mobile.tv")) {
                // In the main package the remote button needs both a login and a nonzero
                // OPEN_MOBILE_REMOTE_CONTROL parameter; in other packages it is always shown.
                if (!ItvContext.isLogin() || ItvContext.getParmInt("cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL", 0) == 0) {
                    remoteButton.setVisibility(View.GONE);
                } else {
                    remoteButton.setVisibility(View.VISIBLE);
                    remoteButton.setOnClickListener(this::onRemoteClick);
                }
            } else {
                remoteButton.setVisibility(View.VISIBLE);
                remoteButton.setOnClickListener(this::onRemoteClick);
            }
            searchButton.setVisibility(View.GONE);
        }
    }

    /**
     * 更新用户状态
     */
    private void updateAccountState() {
        //判断netTypeLogo不为null且activity也不为null
        if (netTypeLogo == null || activity == null || !DeviceUtils.isMpt(activity)) return;
        // Only MPT devices get this far. An ANONYMOUS user id hides the network badge, user type 5
        // shows the mobile badge, any other non-empty id shows the IPTV badge, and an empty id
        // leaves the badge as it was.
        if ("ANONYMOUS".equalsIgnoreCase(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
            netTypeLogo.setVisibility(View.GONE);
        } else {
            if (ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0) == 5) {
                netTypeLogo.setImageResource(R.drawable.net_logo_mobie);
                netTypeLogo.setVisibility(View.VISIBLE);
            } else if (!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"))) {
                netTypeLogo.setImageResource(R.drawable.net_logo_iptv);
                netTypeLogo.setVisibility(View.VISIBLE);
            }

        }
        // Switch account is shown only when at least one stored account exists. Non-MPT devices
        // return earlier and never change this button.
        List<Account> accounts = AccountStore.getAccountList(activity);
        if (accounts != null && accounts.size() > 0) {
            switchAccountButton.setVisibility(View.VISIBLE);
            switchAccountButton.setOnClickListener(this::onSwitchAccountClick);
        } else {
            switchAccountButton.setVisibility(View.GONE);
        }

    }

    /**
     * 初始化用户的弹窗
     */
    private void initLoginPopup(LayoutInflater inflater) {
        View logoffView = inflater.inflate(R.layout.logged_popup_window, null, true);
        int width = activity.getResources().getDimensionPixelSize(R.dimen.login_pop_width);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.login_pop_height);
        // Focusable is true so the popup takes key events, and the empty BitmapDrawable background
        // lets it close on an outside touch or the back key.
        loginPopup = new PopupWindow(logoffView, width, height, true);
        loginPopup.setBackgroundDrawable(new BitmapDrawable());
        // The cancel entry logs the user out through onClick.
        logoffView.findViewById(R.id.login_pop_canceled).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run first, because initGallery and initLoginPopup use the views it
        // assigns.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home, container, false);
        //绑定各个控件
        bindViews(root);
        //设置轮播栏的监听
        initGallery();
        //已登录用户的popupWindow
        initLoginPopup(inflater);
        //加载失败提示
        bindReloadView(root);
        //返回一个含有所有View控件的ViewGroup类
        return root;
    }

    private void initGallery() {
        hotLinkGallery.setOnItemClickListener(this);
        hotLinkGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the gallery position back to a dot index. Example: with pageCount 5,
                // position 10003 gives 10003 % 5 = dot 3.
                pointGroup.setCheckedItem(position % pageCount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // 无系统Touch音
        hotLinkGallery.setSoundEffectsEnabled(false);
        hotLinkGallery.setOnTouchListener(this::onGalleryTouch);
    }

    private void startAutoScroll() {
        // Cancelling first keeps at most one timer alive; two timers would each post message 0 and
        // double the scroll speed.
        stopAutoScroll();
        // 五秒后执行，每隔五秒执行一次
        refreshTimer = new Timer();
        // The first step comes after 5000 ms and then every 5000 ms on the Timer's background
        // thread. AutoScrollTask only posts a message and leaves the gallery move to uiHandler.
        refreshTimer.scheduleAtFixedRate(new AutoScrollTask(), 5000L, 5000L);
    }

    /*
     * 停止自动滚动
     * */
    private void stopAutoScroll() {
        // The cancelled timer stays referenced; the next start replaces it rather than reusing it.
        if (refreshTimer != null) refreshTimer.cancel();
    }

    @Override
    public void onResume() {
        // Restarts auto scroll, retries a pending package tip when logged in, then refreshes the
        // top bar, the data and the account badges, so changes made on other screens show up on
        // return.
        super.onResume();
        startAutoScroll();
        if (ItvContext.isLogin() && AppConfig.packageTipsPending) {
            // 显示报停套餐弹窗
            this.showPackageTips();
        }
        updateTopBar();
        this.load();
        updateAccountState();
    }

    @Override
    public void onPause() {
        // Stops the timer when the fragment leaves the foreground. onStop cancels again, which has
        // no further effect on an already cancelled Timer.
        stopAutoScroll();
        super.onPause();
    }

    @Override
    public void onStop() {
        stopAutoScroll();
        super.onStop();
    }

    /*
     * item的点击事件
     * */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Carousel clicks are told apart from group-list clicks by adapter type. The
        // HotLinkAdapter check comes first, so carousel items never reach the generic BaseAdapter
        // branch.
        Adapter adapter = parent.getAdapter();
        //轮播图的item点击事件
        if (adapter instanceof HotLinkAdapter) {
            final HotLinkInfo info = ((HotLinkAdapter) adapter).getItem(position);
            //数据上报
            ReportManager.getInstance().report(info);
            // Each click is reported before dispatch. Channel and Vod fetch the detail by the
            // link's value and play it, Detail fetches it and opens a detail page, Url opens the
            // link with session parameters, and Schedule does nothing.
            switch (info.getEntryType()) {
                case Channel:
                    VedioDetailDAO.load(null, info.getValue(), new ICallback.AbsCallback() {
                        @Override
                        public void success(Object obj) {
                            startPlayer((VedioDetailInfo) obj);
                        }
                    });
                    break;
                case Vod:
                    VedioDetailDAO.load(null, info.getValue(), new ICallback.AbsCallback() {
                        @Override
                        public void success(Object obj) {
                            startPlayer((VedioDetailInfo) obj);
                        }
                    });
                    break;
                case Schedule:
                    break;
                case Detail:
                    VedioDetailDAO.load(null, info.getValue(), new ICallback.AbsCallback() {
                        @Override
                        public void success(Object obj) {
                            openDetail((VedioDetailInfo) obj);
                        }
                    });
                    break;
                case Url:
                    openUrl(info.getValue());
                    break;
                default:
                    // Entry types not matched above fall back to the numeric type: 1 plays, 0
                    // opens a URL, and anything else is ignored.
                    if (info.getType() == 1) {
                        VedioDetailDAO.load(null, info.getValue(), new ICallback.AbsCallback() {
                            @Override
                            public void success(Object obj) {
                                startPlayer((VedioDetailInfo) obj);
                            }
                        });
                    } else if (info.getType() == 0)
                        openUrl(info.getValue());
                    break;
            }
        } else if (adapter instanceof BaseAdapter) {
            // A group-list row is either a detail, played with the continue tag, or a schedule
            // entry, which opens the player directly with no continue tag.
            Object item = ((BaseAdapter) adapter).getItem(position);
            if (item instanceof VedioDetailInfo) {
                startPlayer((VedioDetailInfo) item);
            } else if (item instanceof VedioScheduleInfo) {
                VedioScheduleInfo info = (VedioScheduleInfo) item;
                Intent intent = new Intent(activity, PlayerActivity.class);
                intent.putExtra("PARM_VEDIO", info);
                activity.startActivity(intent);
            }
        }
    }


    private void startPlayer(VedioDetailInfo info) {
        //如果vedioDetailInfo不为null 进入播放页面
        if (info != null) {
            // A null detail or a null activity makes the click do nothing.
            if (activity != null) {
                Intent intent = new Intent(activity, PlayerActivity.class);
                intent.putExtra("PARM_VEDIO", info);
                intent.putExtra("continueTag", ContinueCallback.ContinueType.SHOWCONFIMCONTINUE);
                startActivity(intent);
            }
        }
    }

    private void openUrl(String url) {
        // An empty URL returns before any parameter is built.
        if (StringUtils.isEmpty(url)) return;
        // UrlUtils.setParam merges session values into the URL as query parameters: language,
        // device type, pt, token, an encryption flag of 1 or 0, a ukey token built from the device
        // and user id, app version, node id, city id and check key.
        HashMap<String, String> parms = new HashMap<>();
        parms.put("lg", VideoSdk.getLanguage());
        parms.put("dt", VideoSdk.getDeviceType());
        parms.put("pt", VideoSdk.getPt());
        parms.put("u", ItvContext.getToken());
        parms.put("ec", VideoSdk.isEncryptVedio() ? "1" : "0");
        parms.put("ukey", TripleDesCodec.createOrderToken(
                VideoSdk.getDevice(),
                ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"),
                null,
                VideoSdk.platformTag));
        parms.put("version", VideoSdk.getVersionName());
        parms.put("oid", ItvContext.getParm("cn.drarito.api.config.parm.NODE_ID"));
        parms.put("ctid", ItvContext.getParm("cn.drarito.api.config.auth.CITY_ID"));
        parms.put("checkkey", ItvContext.getParm("cn.drarito.api.config.auth.CHECK_KEY"));

        Uri uri = Uri.parse(UrlUtils.setParam(url, parms));
        // Logs the URL as received, not the one with the added parameters.
        Logger.d("itvMobile", "start url " + url);
        // ACTION_VIEW leaves the choice of handling app to the system.
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void openDetail(VedioDetailInfo info) {
        Intent intent = new Intent();
        // COD, VIRTUAL_LIVE and LIVE share the channel detail page under the channelInfo extra;
        // every other type goes to the VOD page under vodInfo.
        switch (info.getType()) {
            case COD:
            case VIRTUAL_LIVE:
            case LIVE:
                intent.setClass(activity, ChannelDetailActivity.class);
                intent.putExtra("channelInfo", info);
                break;
            default:
                intent.setClass(activity, VODDetailActivity.class);
                intent.putExtra("vodInfo", info);
        }
        activity.startActivity(intent);
    }

    /**
     * Runs on the Timer thread and only posts message 0; uiHandler performs the gallery step.
     */
    public class AutoScrollTask extends TimerTask {

        @Override
        public void run() {
            uiHandler.sendEmptyMessage(0);
        }

    }

    /**
     * 轮播栏加载的回调
     */
    private final ICallback hotLinkCallback = new ICallback.AbsCallback() {
        @Override
        public void failure(Throwable e) {
            // Any carousel load error shows the shared reload view.
            showReloadView();
        }

        @Override
        public void success(Object obj) {
            //Activity不为null
            if (activity != null) {
                List list = (List) obj;
                // A null or empty list leaves the gallery, dots and loading view unchanged and
                // starts no scrolling.
                if (list != null && list.size() != 0) {
                    HotLinkAdapter adapter = new HotLinkAdapter(activity, list);
                    hotLinkGallery.setAdapter(adapter);
                    //设置当前图片集总数
                    pageCount = list.size();
                    //设置当前分组的View数量为当前图片及总数
                    pointGroup.addChildViewCount(pageCount);
                    // The selection goes to pageCount * 2000, which maps to dot 0: for 5 links it
                    // is 10000, and 10000 % 5 = 0.
                    pointGroup.setVisibility(View.VISIBLE);
                    //从2000*pageCount的图片位置开始无限轮播
                    hotLinkGallery.setSelection(pageCount * 2000);
                    galleryLoading.setVisibility(View.GONE);
                    // Scrolling restarts once data is in, replacing any timer that onResume
                    // started.
                    startAutoScroll();
                }
            }
        }
    };

    /**
     * 栏目
     */
    private final ICallback groupCallback = new ICallback.AbsCallback() {
        @Override
        public void failure(Throwable e) {
            // The list spinner is hidden on failure too, before the reload view appears.
            listLoading.setVisibility(View.GONE);
            showReloadView();
        }

        @Override
        public void success(Object obj) {
            if (activity != null) {
                // A null result still builds an adapter, with a null list, and replaces any
                // earlier rows.
                List list = obj != null ? ((GroupInfo) obj).getChildList() : null;
                HomeGroupAdapter adapter = new HomeGroupAdapter(activity, list, HomeFragment.this);
                groupList.setAdapter(adapter);
                listLoading.setVisibility(View.GONE);
            }
        }
    };

    public void load() {
        // The carousel is always requested, but groups only when HOME_CATALOG_GROUP_ID is set.
        // Both results arrive through the callback fields.
        HotLinkDAO.load(hotLinkCallback);
        String groupId = ItvContext.getParm("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID");
        if (!StringUtils.isEmpty(groupId)) {
            GroupDAO.load(groupId, groupCallback);
        }
        // Clearing first means an empty LOGO_URL leaves the mid logo blank instead of showing the
        // previous image.
        midLogo.setImageDrawable(null);
        loadImage(activity, midLogo, ItvContext.getParm("cn.drarito.api.config.parm.LOGO_URL"));
    }

    /**
     * 加载完布局界面执行load方法
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // load() runs here once the view exists and again from onResume and onLoad, so the DAOs
        // can be queried several times at start.
        super.onActivityCreated(savedInstanceState);
        load();
    }

    /**
     * 控件的点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // image_node only gets this listener when the login center switch is on.
        int viewId = v.getId();
        if (viewId == R.id.login_pop_canceled) {
            logout();
        } else if (viewId == R.id.image_node) {
            Intent intent = new Intent(activity, MultiNodeActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * 注销用户
     */
    private void logout() {
        //账户为"",密码为""
        new MobileLogin("", "", AppPreferences.getInstance(activity).getStringSP("Last_Token", null)).request(new LogoutCallback(activity, new LogoutCallback.LogoutListener() {
            @Override
            public void logoutSuccess(Account account) {
                // Logout is sent as a MobileLogin with an empty user name and password plus the
                // stored Last_Token. On success, home data reloads, the saved credentials are
                // blanked, the smart connection is dropped and the activity checks its smart user
                // again.
                load();
                AppPreferences.getInstance(activity).saveStringSP("user_name", "");
                AppPreferences.getInstance(activity).saveStringSP("pass_word", "");
                logoffLoading.setVisibility(View.GONE);
                SmartManager.getInstance().disconnect();
                activity.checkSmartUser();
            }

            @Override
            public void logoutFail(Throwable e) {
                // Retry sends a fresh logout request; cancel only hides the spinner, so the user
                // stays logged in.
                DialogHelper.showNetErrorDialog(activity, e.getMessage(), new DialogHelper.DialogCallback() {
                    @Override
                    public void retry(String value) {
                        logout();
                    }

                    @Override
                    public void cancel(String value) {
                        logoffLoading.setVisibility(View.GONE);
                    }
                });
            }
        }));
        // The spinner is shown and the popup closed as soon as the request is sent, before any
        // reply arrives; the success path and the cancel choice later hide the spinner.
        logoffLoading.setVisibility(View.VISIBLE);
        loginPopup.dismiss();
    }

    @Override
    public void onLoginFailed() {
        // A failed login shows the same reload view used for load errors.
        showReloadView();
    }
}
