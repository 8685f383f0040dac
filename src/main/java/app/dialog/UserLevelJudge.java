package app.dialog;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import config.DeviceUtils;

/**
 * 用于判断用户的用户等级以及身份
 *
 */
public class UserLevelJudge {
	public static final String LOG_TAG = "itvapp";

	//userName = "ANONYMOUS"为游客认证
	public static void userJudge(String userName) {
		Logger.d(UserLevelJudge.LOG_TAG, "userJudge " + userName);
		// Guest check ignores case. Guests get userLevel 2, the same code as a level-2 user below.
		if ("ANONYMOUS".equalsIgnoreCase(userName)){
			//游客登陆
			DeviceUtils.setMptLoginMode(DeviceUtils.LOGIN_MODE_ANONYMOUS);
			VideoSdk.userLevel = 2;

		} else {
			//正式用户
			int level = ItvContext.getParmInt("cn.drarito.api.config.auth.USER_LEVEL", 0);
			int type = ItvContext.getParmInt("cn.drarito.api.config.auth.USER_TYPE", 0);
			//判断用户的用户等级和身份
			VideoSdk.userLevel = level;
			// A level-2 user shares the guest login mode. Otherwise user type 5 decides, and
			// missing params default to 0, which gives regular mode.
			if (level != 2){
				if (type == 5){
					//用户类型为5
					DeviceUtils.setMptLoginMode(DeviceUtils.LOGIN_MODE_TYPE5_USER);
				} else {
					DeviceUtils.setMptLoginMode(DeviceUtils.LOGIN_MODE_REGULAR);
				}
			} else {
				//用户等级为2时与游客使用同一登录模式
				DeviceUtils.setMptLoginMode(DeviceUtils.LOGIN_MODE_ANONYMOUS);
			}
		}
	}
}
