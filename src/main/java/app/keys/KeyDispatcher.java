/*
 * Translates remote-control key codes into the integer action constants declared here.
 * initSpecialKey loads device-specific key codes from the system config into static fields; it
 * must run before dispatching, or every configured code stays -1 and only the built-in table
 * applies. dispatchKey checks the configured codes first, then a built-in switch, and returns
 * NO_ACTION when nothing matches. The event overloads filter by key action before delegating to
 * the int version.
 */
package app.keys;

import android.os.Build;
import android.view.KeyEvent;

import java.util.Properties;

import config.ConfigReader;

public class KeyDispatcher {
    public static final int NO_ACTION = -1;
    public static final int CHANNEL_ACTION = 1;
    public static final int VOD_ACTION = 2;
    public static final int VOLUME_ACTION = 3;
    public static final int UP_ACTION = 4;
    public static final int DOWN_ACTION = 5;
    public static final int EPG_ACTION = 6;
    public static final int MENU_ACTION = 7;
    public static final int SETTING_ACTION = 8;
    public static final int MYTV_ACTION = 9;
    public static final int APPS_ACTION = 10;
    public static final int FAVORITE_ACTION = 11;
    public static final int ENTER_ACTION = 12;
    public static final int LEFT_ACTION = 13;
    public static final int RIGHT_ACTION = 14;
    public static final int ACTION_15 = 15;
    public static final int ACTION_16 = 16;
    public static final int ACTION_17 = 17;
    public static final int CHANNEL_UP_ACTION = 18;
    public static final int CHANNEL_DOWN_ACTION = 19;
    public static final int DIGIT_ACTION = 20;
    public static final int ACTION_21 = 21;
    public static final int ACTION_22 = 22;
    public static final int FULL_ACTION = 23;
    public static final int PRE_CHANNEL_ACTION = 24;  // 前一频道键
    public static final int COMMUNITY_ACTION = 25;
    
    
    /**
     * -1 means not configured. Android key codes are never negative, so an unset field matches no
     * real key event.
     */
    private static int epgKeyCode = -1;
    private static int menuKeyCode = -1;
    private static int channelKeyCode = -1;
    private static int vodKeyCode = -1;
    private static int fullKeyCode = -1;
    private static int channelUpKeyCode = -1;
    private static int channelDownKeyCode = -1;
    private static int communityKeyCode = -1; // 乡村社区
    private static int appsKeyCode = -1; //应用
    private static int mytvKeyCode = -1;
    private static int favoriteKeyCode = -1; // 收藏
    private static int settingKeyCode = -1;
    private static int preChannelKeyCode = -1;

    public static boolean enabled = false;
    
    private KeyDispatcher() {}

    /**
     * Key-up events give NO_ACTION, so each press acts once, on the way down.
     */
    public static int dispatchKey(KeyEvent event) {
    	return dispatchKey(event, KeyEvent.ACTION_DOWN);
    }


    public static void initSpecialKey() {
    	// A null result leaves every configured code as it was.
    	Properties props = ConfigReader.readConfigFromSysEtc();
    	
		if (null != props) {
			// Each entry is parsed on its own, so a missing key or a non-numeric value leaves only
			// that field unchanged while the rest still load. For example, keycode_menu=abc keeps
			// menuKeyCode at -1. The fields are never reset, so a second call keeps old values for
			// entries that are now missing.
			try {
				epgKeyCode = Integer.parseInt((String) props.get("keycode_epg"));
			} catch (Exception e) {}
			
			try {
				menuKeyCode = Integer.parseInt((String) props.get("keycode_menu"));
			} catch (Exception e) {}
			
			try {
				channelKeyCode = Integer.parseInt((String) props.get("keycode_channel"));
			} catch (Exception e) {}
			
			try {
				preChannelKeyCode = Integer.parseInt((String) props.get("keycode_pre_channel"));
			} catch (Exception e) {}
			
			try {
				vodKeyCode = Integer.parseInt((String) props.get("keycode_vod"));
			} catch (Exception e) {}
			
			try {
				fullKeyCode = Integer.parseInt((String) props.get("keycode_full"));
			} catch (Exception e) {}
			
			try {
				channelUpKeyCode = Integer.parseInt((String) props.get("keycode_channel_up"));
			} catch (Exception e) {}
			
			try {
				channelDownKeyCode = Integer.parseInt((String) props.get("keycode_channel_down"));
			} catch (Exception e) {}
			
			try {
				communityKeyCode = Integer.parseInt((String) props.get("keycode_community"));
			} catch (Exception e) {}
			
			try {
				appsKeyCode = Integer.parseInt((String) props.get("keycode_apps"));
			} catch (Exception e) {}
			
			try {
				mytvKeyCode = Integer.parseInt((String) props.get("keycode_mytv"));
			} catch (Exception e) {}
			
			try {
				favoriteKeyCode = Integer.parseInt((String) props.get("keycode_favorite"));
			} catch (Exception e) {}
			
			try {
				settingKeyCode = Integer.parseInt((String) props.get("keycode_setting"));
			} catch (Exception e) {}
		}

    }

    public static int dispatchKey(KeyEvent event, int action) {
        // Any event whose action differs from the requested one gives NO_ACTION. For example, an
        // ACTION_UP event under the default ACTION_DOWN filter does.
        if (event.getAction() != action) {
            return NO_ACTION;
        }
        return dispatchKey(event.getKeyCode());
    }
    
    /**
     * Checks run in this order, so if two config entries hold the same code the earlier check
     * wins. For example, keycode_epg and keycode_menu both set to 200 give EPG_ACTION.
     */
    public static int dispatchKey(int keyCode) {
        // 本集成配置
        if (keyCode == epgKeyCode) {
            return EPG_ACTION;
        }
        if (keyCode == menuKeyCode) {
            return MENU_ACTION;
        }
        if (keyCode == channelKeyCode) {
            return CHANNEL_ACTION;
        }
        if (keyCode == preChannelKeyCode) {
        	return PRE_CHANNEL_ACTION;
        }
        if (keyCode == vodKeyCode) {
            return VOD_ACTION;
        }
        if (keyCode == fullKeyCode) {
            return FULL_ACTION;
        }
        
        if (keyCode == channelUpKeyCode) {
        	return CHANNEL_UP_ACTION;
        }
        if (keyCode == channelDownKeyCode) {
        	return CHANNEL_DOWN_ACTION;
        }
        
        if (keyCode == communityKeyCode) {
        	return COMMUNITY_ACTION;
        }
        
        if (keyCode == appsKeyCode) {
        	return APPS_ACTION;
        }
        
        if (keyCode == mytvKeyCode) {
        	return MYTV_ACTION;
        }
        if (keyCode == favoriteKeyCode) {
        	return FAVORITE_ACTION;
        }
        
        if (keyCode == settingKeyCode) {
        	return SETTING_ACTION;
        }
        
        // The built-in table is reached only when no configured code matched, so a configured code
        // overrides its built-in mapping. For example, keycode_channel=19 makes D-pad up return
        // CHANNEL_ACTION instead of UP_ACTION.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return UP_ACTION;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                return DOWN_ACTION;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                return LEFT_ACTION;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return RIGHT_ACTION;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return ENTER_ACTION;

            // The default label sits mid-switch but still runs only when no case matches; its
            // break falls through to the final NO_ACTION return.
            default:
                break;

            // Digit keys KEYCODE_0 to KEYCODE_9 (7 to 16) all map to DIGIT_ACTION.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                return DIGIT_ACTION;

            // Volume up and down (24, 25) share VOLUME_ACTION with the mute keys below.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return VOLUME_ACTION;

            // A built-in code whose action also has a config entry returns that action only while
            // the entry is unset (-1). Once the entry is set, the built-in code gives NO_ACTION,
            // so the configured key replaces it rather than adding to it. With
            // keycode_pre_channel=300, code 67 gives NO_ACTION and 300 gives PRE_CHANNEL_ACTION.
            case 67:
            	if (preChannelKeyCode == -1) {
            		return PRE_CHANNEL_ACTION;
            	} 
            	return NO_ACTION;
                
            // KEYCODE_SETTINGS and 186 both return SETTING_ACTION, and both give NO_ACTION once
            // keycode_setting is set.
            case KeyEvent.KEYCODE_SETTINGS:
            	if (settingKeyCode == -1) {
        			return SETTING_ACTION;
        		}
            	return NO_ACTION;
            	
            case KeyEvent.KEYCODE_MENU :
            	if (menuKeyCode == -1) {
        			return MENU_ACTION;
        		}
            	return NO_ACTION;
            	
            // Codes 131 and 135 map to ACTION_16 and ACTION_17 with no -1 check. Only a config
            // entry set to the same code can take them over, because configured codes are checked
            // first.
            case 131:
            	return ACTION_16;
            	
            case 256:
            	// The brand match ignores case. On that brand this key always gives EPG_ACTION,
            	// whatever keycode_community holds.
            	if ("provision".equalsIgnoreCase(Build.BRAND)) {
            		return EPG_ACTION;
            	}
            	
            	if (communityKeyCode == -1) {
         			return COMMUNITY_ACTION;
            	}
            	return NO_ACTION;
            	
            // 177 and 93 both give ACTION_21, while 92 and 182 give ACTION_22. None of them is
            // checked against a config field.
            case 177:
            	return ACTION_21;
            	
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
				return VOLUME_ACTION; // mute
				
            case 92:
            	return ACTION_22;
            	
            case 93:
            	return ACTION_21;
            	
            case 171:
            	if (fullKeyCode == -1) {
                	return FULL_ACTION;
                }            	
            	return NO_ACTION;
            	
            case 172:
            	if (mytvKeyCode == -1) {
                	return MYTV_ACTION;
    			}
            	return NO_ACTION;
            	
            // 136 and 256 both give COMMUNITY_ACTION while keycode_community is unset, though 256
            // checks the brand first.
            case 136:
            	if (communityKeyCode == -1) {
         			return COMMUNITY_ACTION;
            	}
            	return NO_ACTION;
            	
            // This code is gated on keycode_full but returns ACTION_15, not FULL_ACTION. Setting
            // keycode_full=300 makes both 134 and 171 return NO_ACTION, and only 300 gives
            // FULL_ACTION.
            case 134:
            	if (fullKeyCode == -1) {
            		return ACTION_15;
            	} 
            	return NO_ACTION;
            	
            case 165: // INFO -- 收藏
            	if (favoriteKeyCode == -1) {
            		return FAVORITE_ACTION;
            	}
            	return NO_ACTION;
            	
             //CHNUP		
            case KeyEvent.KEYCODE_CHANNEL_UP: 
            	if (channelUpKeyCode == -1) {
                	return CHANNEL_UP_ACTION;
                }            	
            	return NO_ACTION;
            	
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            	if (channelDownKeyCode == -1) {
            		return CHANNEL_DOWN_ACTION;
            	} 
            	return NO_ACTION;
            	
            case 135:
            	return ACTION_17;
            
            case 170:  // 应用
				if (appsKeyCode == -1) {
					return APPS_ACTION;
				}
				return NO_ACTION;
				
            // 183, 185 and 184 give EPG_ACTION, VOD_ACTION and CHANNEL_ACTION, each only while its
            // config entry is unset.
            case 183:
            	if (epgKeyCode == -1) {            		
            		return EPG_ACTION;            		
            	}
            	return NO_ACTION;
            	
            case 185:
            	if (vodKeyCode == -1) {
            		return VOD_ACTION;
            	}
            	return NO_ACTION;	
            	
            case 184:
            	if (channelKeyCode == -1) {
            		return CHANNEL_ACTION;
            	}
            	return NO_ACTION;
            case 186:
            	if (settingKeyCode == -1) {
        			return SETTING_ACTION;
        		}
            	return NO_ACTION;
            	
            case 182:
            	return ACTION_22;
        }

        return NO_ACTION;
    }
}
