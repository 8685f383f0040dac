/*
 * Relays three custom broadcast actions to UpdateService by starting it with the action copied
 * into an "action" extra. Nothing happens while UpdateManager.config is null, or for a null
 * intent, an empty action or any other action.
 */
package cn.drarito.update.core.backstage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import update.UpdateManager;

public class UpdateReceiver extends BroadcastReceiver {

	/**
	 * 开启后台服务.
	 * 
	 * @param context 安卓上下文
	 * @param action 广播Action
	 */
	private void startUpdateService(Context context, String action) {
		// Each broadcast calls startService again; a running service is not recreated but receives
		// another start command carrying the new extra.
		Intent service = new Intent(context, UpdateService.class);
		service.putExtra("action", action);
		context.startService(service);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 校验数据对象为空
		if (UpdateManager.config == null) {
			return;
		}

		// 校验intent为空
		if (intent == null) {
			return;
		}

		// 获取intent的action
		String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			return;
		}

		if (action.equals("cn.drarito.intent.action.BOOTCOMPLETED")) {
			// 当在开机广播或者升级开始广播时，开启后台服务
			startUpdateService(context, "cn.drarito.intent.action.BOOTCOMPLETED");
		} else if (action.equals("cn.drarito.intent.action.UPDATESTART")) {
			startUpdateService(context, "cn.drarito.intent.action.UPDATESTART");
		} else if (action.equals("cn.drarito.intent.action.UPGRADEMAIN")) {
			startUpdateService(context, "cn.drarito.intent.action.UPGRADEMAIN");
		}
	}
}
