/*
 * On devices where DeviceUtils.isMpt is true, login goes to the account switcher if any stored
 * accounts exist, or else to a web login page. On other devices it shows a login dialog that
 * reports back through the given callback.
 */
package cn.drarito.mobile.tv.fragment;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.SwitchAccountActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.utils.StringUtils;

import app.util2.UrlUtils;

import app.dialog.DialogHelper;

import app.dialog2.LoginDialog;

import config.DeviceUtils;

import java.util.List;

public class BaseFragment extends Fragment
{
    /**
     * The callback and changeAccount are passed only to the login dialog. In the isMpt branch
     * neither is used, so callers get no success or failure notice from that path.
     */
    public void requireLogin(LoginDialog.LoginCallback callback, boolean changeAccount)
    {
        // A detached fragment has no activity to start screens or dialogs from, so nothing
        // happens.
        if (getActivity() == null)
        {
            return;
        }

        if (DeviceUtils.isMpt(getActivity()))
        {
            List<Account> accountList = AccountStore.getAccountList(getActivity());

            if (accountList != null && accountList.size() > 0)
            {
                // A PlayerActivity host is finished before the switcher is started.
                if (getActivity() instanceof PlayerActivity)
                {
                    getActivity().finish();
                }

                startActivity(new Intent(getActivity(), SwitchAccountActivity.class));
            }
            else
            {
                String url = ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL");

                // An empty or invalid login URL shows a connection-error toast instead of opening
                // the web page.
                if (StringUtils.isEmpty(url) || !UrlUtils.checkUrlValid(url))
                {
                    Toast.makeText(getActivity(), getString(R.string.error_connect_server), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(getActivity(), WebFrameActivity.class);
                    intent.putExtra("action", 10);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
        else
        {
            DialogHelper.creatLoginDialog(getActivity(), callback, changeAccount).show();
        }
    }
}
