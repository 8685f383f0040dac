/*
 * Launches apps for shortcut keys. The constructor builds a fixed map from KeyDispatcher action to
 * Intent, and dispatchKeyEvent maps each key event through KeyDispatcher, starts the matching
 * Intent and reports whether it did. The map is built once, so the config, installed packages and
 * current channel id are read only at construction; a later change needs a new handler. Configured
 * key codes apply only after KeyDispatcher.initSpecialKey has run.
 */
package app.keys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.util.Properties;

import config.ConfigReader;
import app.system.AuthProviderClient;
import cn.drarito.mobile.tv.utils.StringUtils;

public class ShortcutKeyHandler {
	private static final String TAG = "itvapp.ShortcutKey";
	private static final String TARGET_PACKAGE =  "cn.drarito.client.tv";
	
	// 动作与意图的映射表
    private SparseArray<Intent> intentMap = new SparseArray<Intent>();
    

    public ShortcutKeyHandler(Context context) {
    	Properties props = ConfigReader.readConfigFromSysEtc();
		boolean enabled = false;
        
		if (null != props) {
			try {
				// Only the exact string "1" enables the gated shortcuts. A missing entry or any
				// other value leaves them off unless the app's own package name contains the
				// target package.
				enabled = "1".equals((String) props.get("shortcut_flag"));
			} catch (Exception e) {}
		}

    	// VOD, channel, community and the channel-switch actions are mapped only under this gate.
    	// My-TV, favorites, settings and apps below are mapped in every case.
    	if (enabled || context.getPackageName().contains(TARGET_PACKAGE)) {
    		 // 点播 VOD  
            Intent vodIntent = context.getPackageManager().getLaunchIntentForPackage(
                    TARGET_PACKAGE );
            // A null launch intent means the target package has no launcher entry or is not
            // installed, and the action stays unmapped.
            if (vodIntent != null) {
                vodIntent.putExtra("TAB", "VOD");
                intentMap.put(KeyDispatcher.VOD_ACTION, vodIntent);
            }
            
            // 频道 CHANNEL
            Intent channelIntent = context.getPackageManager().getLaunchIntentForPackage(
            		TARGET_PACKAGE );
            if (channelIntent != null) {
                channelIntent.putExtra("TAB", "CHANNEL" );
                intentMap.put( KeyDispatcher.CHANNEL_ACTION, channelIntent);
            }
            
            // 乡村社区
            Intent communityIntent = new Intent();
            communityIntent.setComponent(new ComponentName("cn.drarito.launcher.tv", "cn.drarito.launcher.tv.activity.WebActivity"));
            communityIntent.putExtra("url", "Community");
            intentMap.put(KeyDispatcher.COMMUNITY_ACTION, communityIntent);
 
            
            // Without a last or power channel id, FULL, CHANNEL_UP and CHANNEL_DOWN stay unmapped,
            // and those keys return false.
            String id = getCurrentChannelId(context);
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(TARGET_PACKAGE);
            if (!StringUtils.isEmpty(id) && intent != null) {
            	// 频道切换
            	intent.putExtra("id", id);
            	intent.putExtra("isNewLauncher", true);
            	// FULL_ACTION, CHANNEL_DOWN_ACTION and CHANNEL_UP_ACTION share this one Intent and its extras.
            	intentMap.put(KeyDispatcher.FULL_ACTION, intent);
            	intentMap.put(KeyDispatcher.CHANNEL_DOWN_ACTION, intent);
            	intentMap.put(KeyDispatcher.CHANNEL_UP_ACTION, intent);
            }
    	}
    	
        // 我的
        Intent mytvIntent = context.getPackageManager().getLaunchIntentForPackage(
        		TARGET_PACKAGE );
        if (mytvIntent != null) {
            mytvIntent.putExtra("TAB", "MYTV");
            intentMap.put(KeyDispatcher.MYTV_ACTION, mytvIntent);
        }
        
        // 收藏夹
        Intent favIntent = context.getPackageManager().getLaunchIntentForPackage(TARGET_PACKAGE);
        if (favIntent != null) {
            favIntent.putExtra("TAB", "FAV");
            intentMap.put(KeyDispatcher.FAVORITE_ACTION, favIntent);
        }
        
        //System.setting
        intentMap.put(KeyDispatcher.SETTING_ACTION, new Intent(Settings.ACTION_SETTINGS));
        
        // 应用中心
        Intent applicationsIntent = new Intent();
        applicationsIntent.setComponent(new ComponentName("cn.drarito.launcher.tv", "cn.drarito.launcher.tv.activity.ApplicationActivity"));
        intentMap.put(KeyDispatcher.APPS_ACTION, applicationsIntent);
    }
    
    
    /**
     * Prefers the last channel GUID and falls back to the power channel GUID. Both are fetched up
     * front, and null is returned when both are empty.
     */
    private String getCurrentChannelId(Context context) {
    	// 最新频道
    	String last = AuthProviderClient.getLastChannelGUID(context);
    	
    	// 预置频道
    	String power = AuthProviderClient.getPowerChannelGUID(context);
    	
    	if (!StringUtils.isEmpty(last)) return last;
    	
    	if (!StringUtils.isEmpty(power)) return power;
    	
    	return null;
    }
    

    public boolean dispatchKeyEvent(Context context, KeyEvent event) {
    	int action = KeyDispatcher.dispatchKey(event);
    	
    	//测试用 ＝ｄｅｂｕｇ
    	Log.d(TAG, event.toString());
    	
        // Unmapped actions, including NO_ACTION from key-up events, find no Intent, so the method
        // returns false and leaves the event to the caller.
        Intent intent = intentMap.get(action);
        if (intent != null) {
            
            // The community shortcut also needs a non-empty SMART_COMMUNITY_URL from the config
            // parameters. A missing value, or any exception while reading it, returns false
            // without launching.
            if (KeyDispatcher.COMMUNITY_ACTION == action) {
            	try {
            		// 判断乡村社区的域名是否能获取
            		String smartCommunityUrl = AuthProviderClient.getConfigParms(
            				context).get("cn.drarito.api.config.domain.SMART_COMMUNITY_URL");
            		if (StringUtils.isEmpty(smartCommunityUrl)) {
            			return false;
            		}
            	} catch (Exception e) {
            		return false;
            	}
            }
            
            context.startActivity(intent);
            return true;
        }
        return false;
    }
    
    
}
