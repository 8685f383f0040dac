/*
 * Wraps android.util.Log with a level gate that reads LogConfig.logLevel on every call: errors
 * need at least 1, warnings 2, info 3, debug 4 and verbose 5. Messages that StringUtils.isEmpty
 * rejects are dropped. The debugOnly variants skip both checks and log only when
 * DebugSwitch.isDebug returns true.
 */
package cn.drarito.framework.base.util;

import android.util.Log;

import cn.drarito.framework.base.DebugSwitch;
import cn.drarito.framework.base.LogConfig;

import cn.drarito.mobile.tv.utils.StringUtils;

public class Logger {
	
	public static void d(String tag, String msg){
		if (getLogLevel() < 4)
			return;
		if(StringUtils.isEmpty(msg))
			return;
		Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg){
		if (getLogLevel() < 1)
			return;
		if(StringUtils.isEmpty(msg))
			return;
		Log.e(tag, msg);
	}
	
	public static void i(String tag, String msg){
		if (getLogLevel() < 3)
			return;
		if(StringUtils.isEmpty(msg))
			return;
		Log.i(tag, msg);
	}
	
	private static int getLogLevel(){
		return LogConfig.logLevel;
	}
	
	public static void debugOnly(String log){
		debugOnly ("DebugOnly", log);
	}
	
	public static void debugOnly(String tag, String log){
		if(DebugSwitch.isDebug())
			Log.d (tag, log);
	}
	
	public static void v(String tag, String msg){
		if (getLogLevel() < 5)
			return;
		if(StringUtils.isEmpty(msg))
			return;
		Log.v(tag, msg);
	}
	
	public static void w(String tag, String msg){
		if (getLogLevel() < 2)
			return;
		if(StringUtils.isEmpty(msg))
			return;
		Log.w(tag, msg);
	}

	public static void d(String tag, String msg, Throwable throwable) {
		if (getLogLevel() < 4)
			return;
		if (StringUtils.isEmpty(msg))
			return;
		// Like the two-argument d, this logs at info priority, here with the throwable's stack
		// trace appended.
		Log.i(tag, msg, throwable);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		if (getLogLevel() < 1)
			return;
		if (StringUtils.isEmpty(msg))
			return;
		Log.e(tag, msg, throwable);
	}

	public static void debugOnly(String tag, String log, Throwable throwable) {
		if (DebugSwitch.isDebug())
			Log.d(tag, log, throwable);
	}

}
