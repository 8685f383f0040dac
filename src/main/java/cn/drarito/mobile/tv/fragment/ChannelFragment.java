/*
 * Shows live-channel groups as a row of radio buttons above a ViewPager, one page per group, and
 * keeps the two in step. onStart and onLoad fetch the child groups of the root live id through
 * GroupDAO. groupCallback then rebuilds the buttons and the pager adapter and reselects the group
 * saved in AppConfig.currentGroupId. Checking a button moves the pager and saves the group id,
 * while swiping the pager checks the matching button and scrolls it into view. Choosing the
 * favourites group while logged out asks for login and reloads the groups after it succeeds.
 */
package cn.drarito.mobile.tv.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.dao.GroupDAO;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.ChannelPagerAdapter;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import app.dialog.DialogHelper;

import app.dialog2.LoginDialog;

import cn.drarito.mobile.tv.utils.StringUtils;

import config.AppConfig;

import handler.SafeHandler;

import java.util.List;

/**
 * 直播频道
 */
public class ChannelFragment extends MainFragment implements
        ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener
{
    private ViewPager viewPager;
    private RadioGroup groupRadio;
    private List<GroupInfo> groupList;
    private HorizontalScrollView groupScroll;
    private ItvLoadingView loadingView;
    private SafeHandler handler;

    /**
     * Position of the group whose id equals LOVE_CHANNEL_ID. It stays -1 when no group matches, so
     * it never equals a button id, since those start at 0.
     */
    private int loveChannelIndex = -1;

    /**
     * 创建视图后为true，首次切换栏目时检查收藏频道的登录状态
     */
    public boolean pendingLoginCheck = false;

    /**
     * Reads the index that onPageSelected stores as the group's tag, so this must run only after
     * that tag is set. The rectangle pads the button by 100 px on each side and is 90 px high. For
     * a button at x=300 that is 120 px wide, it spans 200 to 520, so the scroll view also reveals
     * part of the neighbouring buttons.
     */
    private void scrollToChecked()
    {
        View button = groupRadio.getChildAt((int) groupRadio.getTag());

        if (button != null)
        {
            Rect rect = new Rect(
                    (int) button.getX() - 100, 0,
                    (int) button.getX() + button.getWidth() + 100, 90);

            groupScroll.requestChildRectangleOnScreen(
                    groupRadio, rect, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        ViewGroup contentView = (ViewGroup) inflater.inflate(
                R.layout.channel, container, false);
        viewPager = contentView.findViewById(R.id.pager);
        groupRadio = contentView.findViewById(R.id.group);
        groupScroll = contentView.findViewById(R.id.horizontial_scroll);

        viewPager.addOnPageChangeListener(this);
        groupRadio.setOnCheckedChangeListener(this);

        loadingView = contentView.findViewById(R.id.loading);

        bindReloadView(contentView);

        // Arms the one-time login check that the first onCheckedChanged consumes.
        pendingLoginCheck = true;

        // Main-looper handler used to run the tab scroll later.
        handler = new SafeHandler(Looper.getMainLooper());

        return contentView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onLoad()
    {
        GroupDAO.load(ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"), groupCallback);
    }

    @Override
    public void onPageSelected(int position)
    {
        // Button ids equal page indexes, so the position checks the matching button. The tag keeps
        // the position for scrollToChecked.
        groupRadio.check(position);
        groupRadio.setTag(position);

        // Posting runs the scroll as a later main-looper message instead of inside the page-change
        // callback.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollToChecked();
            }
        });
    }

    @Override
    public void onStart()
    {
        final String id = ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID");

        // An empty root id cannot be loaded, so the reload view is shown instead.
        if (!StringUtils.isEmpty(id))
        {
            GroupDAO.load(id, groupCallback);
        }
        else
        {
            showReloadView();
        }

        super.onStart();
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onLoginFailed()
    {
        showReloadView();
    }

    /**
     * 登录后加载栏目，登录失败时提示重试
     */
    private void loadGroupsWithRetry()
    {
        // Passes false for changeAccount, and on success reloads the groups from the root live id.
        // On failure, a network-error dialog offers retry, which calls this method again with no
        // count kept, and cancel does nothing.
        requireLogin(new LoginDialog.LoginCallback()
        {
            @Override
            public void failure(Throwable e)
            {
                DialogHelper.showNetErrorDialog(getActivity(), e.getMessage(), new DialogHelper.DialogCallback()
                {
                    @Override
                    public void retry(String columnId)
                    {
                        loadGroupsWithRetry();
                    }

                    @Override
                    public void cancel(String columnId)
                    {

                    }
                });
            }

            @Override
            public void success()
            {
                GroupDAO.load(ItvContext.getParm("cn.drarito.api.config.parm.ROOT_LIVE_ID"),
                        groupCallback);
            }
        }, false);
    }

    // 获取二级栏目
    private final ICallback groupCallback = new ICallback.AbsCallback()
    {
        @Override
        public void success(Object result)
        {
            final FragmentActivity activity = getActivity();

            // Returns early when the fragment is detached or no result came back.
            if (activity == null || result == null)
            {
                return;
            }

            GroupInfo parent = (GroupInfo) result;
            groupList = parent.getChildList();

            if (groupList != null && groupList.size() > 0)
            {
                groupScroll.setVisibility(View.VISIBLE);
                final LayoutInflater inflater = LayoutInflater
                        .from(getActivity());

                // Old buttons are removed so that a reload does not add duplicates.
                groupRadio.removeAllViews();

                int checkedId = 0;
                int i = 0;
                for (GroupInfo group : groupList)
                {
                    RadioButton button = (RadioButton) inflater.inflate(
                            R.layout.radio_button, null);
                    // The id is the loop index, which lets onCheckedChanged and onPageSelected use
                    // it directly as a list index and a page index.
                    button.setId(i);

                    // With groups A, B and C and currentGroupId equal to B's id, checkedId becomes
                    // 1 and both the pager and the radio group open on B. With no match, they open
                    // on index 0.
                    if (AppConfig.currentGroupId.equals(group.getId()))
                    {
                        button.setChecked(true);
                        checkedId = i;
                    }

                    button.setText("    " + group.getName() + "    ");

                    if (group.getId().equals(ItvContext.getParm("cn.drarito.api.config.parm.LOVE_CHANNEL_ID")))
                    {
                        loveChannelIndex = i;
                        // Only the favourites button gets this listener, so checking it later
                        // while logged out starts the login flow.
                        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                            {
                                onLoveChannelToggled(buttonView, isChecked);
                            }
                        });
                    }

                    groupRadio.addView(button, i++);
                }

                viewPager.setAdapter(new ChannelPagerAdapter(activity, groupList));
                viewPager.setCurrentItem(checkedId);
                groupRadio.check(checkedId);
            }
            else
            {
                showReloadView();
            }
        }

        private void onLoveChannelToggled(CompoundButton buttonView, boolean isChecked)
        {
            // Unchecking the button, or checking it while logged in, does nothing.
            if (isChecked && !ItvContext.isLogin())
            {
                loadGroupsWithRetry();
            }
        }

        @Override
        public void failure(Throwable throwable)
        {
            showReloadView();
        }

        @Override
        public void end()
        {
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void start()
        {
            // Before loading, the adapter is cleared and the tabs are hidden so that old pages are
            // not shown. end hides the spinner again.
            loadingView.setVisibility(View.VISIBLE);
            groupScroll.setVisibility(View.GONE);
            viewPager.setAdapter(null);
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // checkedId is the button id, which equals the page index.
        viewPager.setCurrentItem(checkedId);

        // Only the first checked change after the view is created checks login. The flag is
        // cleared whether or not login was needed.
        if (pendingLoginCheck)
        {
            if (checkedId == loveChannelIndex && !ItvContext.isLogin())
            {
                loadGroupsWithRetry();
            }
            pendingLoginCheck = false;
        }

        // Saves the selected group's id so that the next group load reselects it.
        AppConfig.currentGroupId = groupList.get(checkedId).getId();
    }


}
