/*
 * Persists Account objects as one JSON array string under KEY through SpHelper, and the active
 * account's name under ACTIVE. Each change reads the full list with getAccountList, edits it in
 * memory and writes it all back with saveAccountList, so nothing is cached between calls. The
 * active entry holds only a name, which getAccount matches against Account.name. setActiveUser
 * never checks that such an account exists. JvmName exposes these top-level functions to Java as
 * static methods of AccountStore.
 */
@file:JvmName("AccountStore")

package cn.drarito.mobile.tv.model

import android.content.Context
import cn.drarito.framework.vedio.VideoSdk
import com.alibaba.fastjson.JSON
import util.SpHelper

/**
 * 帐户的持久化保存
 */
var KEY = "accounts"

var ACTIVE = "active"

/**
 * 保存帐户列表到手机中
 */
private fun saveAccountList(context: Context, list: MutableList<Account>) {
    // Serialization errors are only printed, and the stored value is left unchanged.
    try {
        SpHelper.saveStringSP(context, KEY, JSON.toJSONString(list))
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

/**
 * 添加帐户，如果帐户存在，覆盖帐户
 */
fun addAccount(context: Context, account: Account) {
    val accountList = getAccountList(context) ?: run { mutableListOf<Account>() }
    accountList.run {
        // Account equality picks the entry to replace, and the new account is always appended at
        // the end.
        val found = find { account == it }
        found?.let { remove(it) }
        add(account)
    }

    saveAccountList(context, accountList)
}

/**
 * 添加帐户，并设置为 active 帐户
 */
fun addAccountAndActive(context: Context, account: Account) {
    // The active name is stored before the list is updated.
    setActiveUser(context, account.name)
    addAccount(context, account)
}

/**
 * 检查帐户是否已经存在
 * @param phone 账号.
 * @return 账户存在或不存在.
 */
fun checkAccountExists(context: Context, phone: String): Boolean? {
    getAccountList(context)?.forEach {
        val account = it
        if (phone == account.phone) return true
    }
    return false
}

/**
 * 清除保存的 account 帐户(设备)列表
 */
fun clearAccounts(context: Context) {
    SpHelper.removeSavedSP(context, KEY)
}

/**
 * 根据帐户名获取帐户信息.
 *
 * @param name 帐户名
 * @return 帐户信息，null表示没有找到此帐户
 */
fun getAccount(context: Context, name: String?): Account? {
    name ?: return null

    getAccountList(context)?.forEach {
        val account = it
        if (account.name == name) return account
    }
    return null
}

/**
 * 获取所有保存的帐户列表.
 */
fun getAccountList(context: Context): MutableList<Account>? {
    return try {
        val str = SpHelper.getStringSP(context, KEY)
        val list = JSON.parseArray(str, Account::class.java)

        val delList = mutableListOf<Account>()
        // Entries with both an empty name and an empty password are dropped on every read, but the
        // change is stored only when a caller saves the list.
        list.forEach {
            if (it.name == "" && it.password == "") {
                delList.add(it)
            }
        }
        list.removeAll(delList)
        list  // java 等效于 return list
    } catch (e: Exception) {
        e.printStackTrace()
        mutableListOf()
    }

}

/**
 * 获取active帐户，null表示没有active帐户
 *
 */
fun getActiveAccount(context: Context): Account? {
    val username = SpHelper.getStringSP(context, ACTIVE)
    val account = getAccount(context, username)
    account?.run {
        // Reading the active account also sets VideoSdk.platformTag to its phone.
        VideoSdk.platformTag = phone
    }
    return account
}

/**
 * 获取当前active的用户名
 */
fun getActiveUserName(context: Context): String? {
    return SpHelper.getStringSP(context, ACTIVE)
}

/**
 * 注销active帐户，注销手机登陆的帐户
 */
fun logoffActiveAccount(context: Context) {
    val act = getActiveAccount(context)
    val list = getAccountList(context)
    // Only a userType 5 account is removed. Any other active account stays in the list and just
    // loses its active status.
    if (act != null && act.userType == 5) {
        list?.run {
            remove(act)
        }
    }
    setActiveUser(context, "")
    // The list is written back even when nothing was removed, which also stores the blank-entry
    // cleanup.
    list?.run {
        saveAccountList(context, list)
    } ?: throw NullPointerException()
}

/**
 * 注销active帐户，并删除手机登陆的帐户
 */
fun logoffMobileAccounts(context: Context) {
    val list = getAccountList(context)
    list?.run {
        val delList = mutableListOf<Account>()
        list.forEach {
            if (it.userType == 5) {
                delList.add(it)
            }
        }
        // All userType 5 accounts are removed whether or not they are active.
        list.removeAll(delList)
    }
    setActiveUser(context, "")
    list?.run {
        saveAccountList(context, list)
    } ?: throw NullPointerException()
}

/**
 * 删除一个帐户，帐户不需要是active.
 *
 * @param account 需要删除的帐户
 */
fun removeAccount(context: Context, account: Account) {
    val list = getAccountList(context)
    list?.remove(account)
    list?.run {
        saveAccountList(context, this)
    } ?: throw NullPointerException()
}

/**
 * 设置active帐户的用户名.
 *
 */
fun setActiveUser(context: Context, userName: String) {
    SpHelper.saveStringSP(context, ACTIVE, userName)
}
