/*
 * Lists the saved accounts in stored order and marks the active one with a check. Tapping a row
 * makes that account the active user and closes the screen with RESULT_OK. The other-account
 * button opens the login dialog, and the screen closes with RESULT_OK only when that login
 * succeeds.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.dialog.DialogHelper;
import app.dialog2.LoginDialog;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.Account;
import cn.drarito.mobile.tv.model.AccountStore;
import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已保存账号列表: 选中的账号设为 active 账号后返回 (RESULT_OK).
 * 返回后由调用方用 active 账号登录 (MainActivity.onResume 发现 active 账号变化时自动登录).
 */
public class SwitchAccountActivity extends BaseActivity {

    /**
     * Kept as a field so the click handler can turn a tapped position back into its account,
     * because rows are added in the same order as this list.
     */
    private List<Account> accounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_account);
        accounts = AccountStore.getAccountList(this);
        // A missing stored list is treated as empty, so the screen shows no rows instead of
        // failing.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
        String active = AccountStore.getActiveUserName(this);
        List<String> names = new ArrayList<>();
        for (Account account : accounts) {
            // A row shows the phone when one is set and the name otherwise. The check mark is
            // decided by comparing names, because the active user is stored as a name.
            String name = StringUtils.isEmpty(account.getPhone()) ? account.getName() : account.getPhone();
            names.add(account.getName().equals(active) ? name + " \u2713" : name);
        }
        ListView listView = findViewById(R.id.switch_account_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only the stored active name changes here; this screen performs no login itself.
            AccountStore.setActiveUser(this, accounts.get(position).getName());
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.switch_account_other).setOnClickListener(v ->
                DialogHelper.creatLoginDialog(this, new LoginDialog.LoginCallback() {
                    @Override
                    public void success() {
                        // 登录成功时 LoginCallback 已保存账号并设为 active
                        lastUserName = AccountStore.getActiveUserName(SwitchAccountActivity.this);
                        setResult(RESULT_OK);
                        finish();
                    }

                    // On a failed login nothing happens, so the account list stays open for
                    // another choice.
                    @Override
                    public void failure(Throwable e) {
                    }
                }, true).show());
    }
}
