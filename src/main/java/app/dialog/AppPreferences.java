/*
 * A process-wide singleton over the default SharedPreferences plus one private JSON file of
 * per-program parental flags. The typed getters read from the preferences store. The savers write
 * through with a synchronous commit, and saving the domain key also updates AppConfig.rootDomain.
 * initPreferences copies three tab strings into AppConfig and fills the in-memory parental map
 * from the file. savePreferences writes both back, so flags changed through
 * setParentalProgramTrue/False live only in memory until then. The parental check combines a
 * switch in AppConfig, the login state, the per-program map or the item's auth flag, and a stored
 * public switch.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import config.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preferences helper. 
 */
public class AppPreferences 
{
	/**
	 * Created by the first getInstance call with the Context given then; contexts passed later are
	 * ignored.
	 */
	private static AppPreferences instance;
	

	private SharedPreferences preferences = null;
	/**
	 * Used only to locate the app's private files directory for the parental file.
	 */
	private Context context = null;
	//节目是否需家长控制
	private Map<String, Boolean> parentalStates = null;
	
	//家长控制
	private static final String PARENTAL_FILE_NAME = "parental.sp";//家长控制
	/**
	 * Field names of each object in the parental JSON array, e.g.
	 * {"parental_key":"42","parental_value":true}, shared by saveParentalStates and
	 * loadParentalStates.
	 */
	private static final String PARENTAL_KEY_KEY = "parental_key";
	private static final String PARENTAL_VALUE_KEY = "parental_value";
	/**
	 * Preference key of the public parental switch, read by isPublicParentalOn and written by
	 * setPublicParental.
	 */
	private static final String PUBLIC_PARENTAL_KEY_KEY = "public_parental_key";
	
	
	
	public static final String LAST_TOKEN_KEY = "Last_Token";
	public static final String AUTO_COMPLETE_TEXT_KEY = "autoCompleteTextKey";
	public static final String FILE_PATH_KEY = "file_path";
	public static final String UUID_TOKEN_KEY = "uuid_token";
	//文件是否完成下载
	public static final String FILE_DOWNLOADED_KEY = "file_downloaded";
	//用来存放下载文件的大小
	public static final String FILE_SIZE_KEY = "file_size";
	
	public static final String PASS_WORD_KEY = "pass_word";
	public static final String USER_NAME_KEY= "user_name";
	public static final String DEFAULT_NAME_KEY= "default_name";
	public static final String APP_TYPE_KEY= "app_type";
	public static final String REQUEST_PERMISSION_KEY= "request_permission";
	
	
	
	//频道tab下拉列表键值
	public static final String CHANNEL_TABS_KEY= "channel_tabs";
	//视频根tab下拉列表键值
	public static final String VOD_ROOT_TABS_KEY= "vod_root_tabs";
	//视频子tab下拉列表键值
	public static final String VOD_SUB_TABS_KEY= "vod_sub_tabs";

	public static final String DECLARE_SHOW_KEY = "declare_show";
	
	public static final String BITRATE_KEY = "bitrate_sp";

	/**
	 * 首次登录标记的Key
	 */
	public static final String IS_FIRST_LOGIN_KEY = "isfirstlogin";
	public static final String IS_FIRST_PROTOCOL_KEY = "isFirstProtocl";

	/**
	 * 播放指南是否第一次进入的Key
	 */
	public static final String PLAY_GUIDE_KEY = "play_guide";


	public static final String WIFI_ONLY_KEY = "wifi_only_key";

	public static final String DOMAIN_KEY = "domain";

	public static final String DOMAIN_USER_CENTER_KEY = "domain_user_center";
	public static final String LOGIN_CENTER_ONOFF_KEY = "login_center_onoff";

	public static final String DOMAIN_BACKUP_KEY = "domain_backup";
	
	public static final String CURRENT_NODE_KEY = "current_node";

	public static final String GLOBAL_VERSION_KEY ="global_version";

	public static final String LANGUAGE_KEY = "language";


	private AppPreferences(Context context)
	{
		this.context = context;
		// The single store that the typed getters and savers below operate on.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		parentalStates = new HashMap<String, Boolean>();
	}

	/**
	 * 获取PreferenceHelper实例对象
	 * @param context
	 * @return 
	 */

	public static AppPreferences getInstance(Context context) 
	{
		if (instance == null)
		{

			instance = new AppPreferences(context);
		}
		return instance;
	}
	
	/**
	 * 获取boolean SharedPreferences
	 * @param key
	 * @param defValue
	 * @return
	 */
	public boolean getBooleanSP(String key, boolean defValue)
	{
		// Falls back to false, ignoring defValue, when no preferences store is held; the int, long
		// and String getters do likewise with -1, 0 and null.
		return preferences != null ? preferences.getBoolean(key, defValue) : false;
	}
	
	/**
	 * 获取int SharedPreferences
	 * @param key
	 * @param defValue
	 * @return
	 */
	public int getIntSP(String key, int defValue)
	{
		return preferences != null ? preferences.getInt(key, defValue) : -1;
	}

	/**
	 * 获取long SharedPreferences
	 * @param key defValue
	 * @return
	 */
	public long getLongSP(String key, long defValue)
	{
		return preferences != null ? preferences.getLong(key, defValue) : 0;
	}

	/**
	 * getParentalFile
	 * @param fileName
	 * @return
	 */
	public synchronized File getParentalFile(String fileName)
	{
		// Resolves the name inside the app's private files directory; the file need not exist yet.
		return new File(context.getFilesDir(), fileName);
	}
	
	/**
	 * 获取String SharedPreferences
	 * @param key
	 * @param defValue
	 * @return
	 */
	public synchronized String getStringSP(String key, String defValue)
	{
		return preferences != null ? preferences.getString(key, defValue) : null;
	}
	
	
	/**
	 * 获取保存的UUID，没有时返回新生成的UUID（不保存）
	 * @return
	 */
	public String getUUID()
	{
		String uuid = null;
		if (preferences != null)
		{
			uuid = preferences.getString(UUID_TOKEN_KEY, null);
			// A missing stored value yields a fresh random UUID on each call, so two calls can
			// return different values until UUID_TOKEN_KEY is saved.
			if (uuid == null)
			{
				uuid = UUID.randomUUID().toString();
			} 
			return uuid;
		} 
		return null;
	}
	
	/**
	 * 初始化配置信息
	 */
	public void initPreferences() {
		// Must run before AppConfig tab strings or parental checks are relied on; until then the
		// parental map is empty.
		loadTabs();
		loadParentalStates();
	}
	

	/**
	 * 是否判断家长控制
	 * @param vedioDetailInfo
	 * @return true：判断家长控制  false：不判断家长控制
	 */
	public boolean isCheckParental(VedioDetailInfo vedioDetailInfo)
	{
		// Both must hold: the program needs control and the stored public switch is on.
		return isParentalChannel(vedioDetailInfo) && isPublicParentalOn();
	}
	

	/**
	 * 该播放节目是否需要家长控制
	 * @param vedioDetailInfo 点播或者回看实体
	 * @return
	 */
	public boolean isParentalChannel(VedioDetailInfo vedioDetailInfo)
	{
		// The AppConfig switch and login must both be true first. After that, an explicit map
		// entry wins over the auth flag: with id "7" mapped to false the result is false even if
		// isPassAuth() is true. With no entry for the id, isPassAuth() alone decides.
		return AppConfig.parentalOnoff &&ItvContext.isLogin() && 
		((vedioDetailInfo.isPassAuth() && !parentalStates.containsKey(vedioDetailInfo.getId())) || 
				(parentalStates.containsKey(vedioDetailInfo.getId()) && parentalStates.get(vedioDetailInfo.getId())));
	}
	
	/**
	 * 该配置家长控制是否开启
	 * @return 是否开启家长控制
	 */
	public boolean isPublicParentalOn() 
	{
		return getBooleanSP(PUBLIC_PARENTAL_KEY_KEY, false);
	}

	
	/**
	 * 删除SharedPreferences
	 * @param key
	 */
	public void removeSavedSP(String key)
	{
		Editor editor = preferences.edit();
		editor.remove(key);
		// commit() writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * 保存boolean SharedPreferences
	 * @param key
	 * @param value
	 */
	public void saveBooleanSP(String key, boolean value)
	{
		Editor editor = preferences.edit();
		// Remove and put go into one editor, so after commit only the new value remains; the other
		// savers follow the same pattern.
		editor.remove(key);
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 保存int SharedPreferences
	 * @param key
	 * @param value
	 */
	public void saveIntSP(String key, int value)
	{
		Editor editor = preferences.edit();
		editor.remove(key);
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 保存long SharedPreferences
	 * @param key
	 * @param value
	 */
	public void saveLongSP(String key, Long value)
	{
		Editor editor = preferences.edit();
		editor.remove(key);
		// Unboxes value, so a null Long throws NullPointerException here.
		editor.putLong(key, value);
		editor.commit();
	}
	
	/**
	 * 保存tab配置和家长控制状态
	 */
	public void savePreferences() {
		// Writes the current AppConfig tabs and the whole in-memory parental map to disk.
		saveTabs();
		saveParentalStates();
	}
	
	/**
	 * 保存String SharedPreferences
	 * @param key
	 * @param value
	 */
	public synchronized void saveStringSP(String key, String value)
	{
		Editor editor = preferences.edit();
		editor.remove(key);
		editor.putString(key, value);
		editor.commit();
		// Keeps the in-memory AppConfig.rootDomain in step with the saved value, so the running app
		// sees the new domain without reloading.
		if (key.equals(DOMAIN_KEY)) 
		{
			// Takes effect only for DOMAIN_KEY; other keys change nothing but the store.
			AppConfig.rootDomain = value;
		}
		
	}

	

	/**
	 * save String to file
	 * @param fileName
	 * @param value
	 */
	public synchronized void saveStringToFile(String fileName, String value)
	{
		File file = getParentalFile(fileName);
		FileOutputStream fileOutputStream = null;
		try 
		{
			// append is false, so the file is replaced rather than extended; getBytes() uses the
			// platform default charset.
			fileOutputStream = new FileOutputStream(file, false);
			fileOutputStream.write(value.getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
		} 
		catch (Exception e) 
		{
			// Failures are only logged; the caller gets no signal that the write failed.
			e.printStackTrace();
		}
		finally
		{
			if (fileOutputStream != null) 
			{
				try 
				{
					fileOutputStream.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将节目名的家长控制设置为false
	 * @param programId 节目ID
	 */
	public void setParentalProgramFalse(String programId)
	{
		// Changes only the in-memory map; savePreferences persists it.
		parentalStates.put(programId, false);
	}

	/**
	 * 将节目名的家长控制设置为true
	 * @param programId 节目ID
	 */
	public void setParentalProgramTrue(String programId)
	{
		parentalStates.put(programId, true);
	}
	
	/**
	 * 设置家长控制
	 * @param isOn 是否开启家长控制
	 */
	public void setPublicParental(boolean isOn) 
	{
		saveBooleanSP(PUBLIC_PARENTAL_KEY_KEY, isOn);
	}
	
	
	/**
	 * LOAD TABS
	 */
	private void loadTabs()
	{
		// Keys never saved give an empty string, not null.
		AppConfig.channelTabs = preferences.getString(CHANNEL_TABS_KEY, "");
		AppConfig.vodRootTabs = preferences.getString(VOD_ROOT_TABS_KEY, "");
		AppConfig.vodSubTabs = preferences.getString(VOD_SUB_TABS_KEY, "");
	}

	/**
	 * LOAD PARENTAL STATES
	 */
	private void loadParentalStates()
	{
		// Comes back null if the file is missing or unreadable; the resulting parse failure is
		// caught below and the map keeps its current entries.
		String value = readStringFromFile(PARENTAL_FILE_NAME);
		try 
		{
			JSONArray array = new JSONArray(value);
			for (int i = 0; i < array.length(); i++) 
			{
				// An element that is not an object throws here, and the catch ends the loop,
				// keeping entries added before it.
				JSONObject jsonObject = (JSONObject) array.get(i);
				String channelId = jsonObject.optString(PARENTAL_KEY_KEY);
				// optBoolean gives false when the field is missing, and optString above gives an
				// empty id in the same case.
				boolean parentalValue = jsonObject.optBoolean(PARENTAL_VALUE_KEY);
				parentalStates.put(channelId, parentalValue);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * read String from file
	 * @param fileName
	 * @return
	 */
	private synchronized String readStringFromFile(String fileName)
	{
		File file = getParentalFile(fileName);
		if (file == null) 
		{
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		FileInputStream fileInputStream = null;
		BufferedReader bufferedReader = null;
		try 
		{
			fileInputStream = new FileInputStream(file);
			bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
			String line = "";
			// Lines are appended without separators, so the newlines in the file are dropped.
			while((line = bufferedReader.readLine()) != null)
			{
				buffer.append(line);
			}
			// The finally block still closes both streams after this return.
			return buffer.toString();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (bufferedReader != null) 
			{
				try 
				{
					bufferedReader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			
			if (fileInputStream != null) 
			{
				try 
				{
					fileInputStream.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		// Reached only when opening or reading threw.
		return null;
	}

	/**
	 * SAVE TABS
	 */
	private void saveTabs()
	{
		Editor editor = preferences.edit();
		// Uses the same three keys that loadTabs reads, in one commit.
		editor.putString(CHANNEL_TABS_KEY, AppConfig.channelTabs);
		editor.putString(VOD_ROOT_TABS_KEY, AppConfig.vodRootTabs);
		editor.putString(VOD_SUB_TABS_KEY, AppConfig.vodSubTabs);
		editor.commit();
	}

	/**
	 * SAVE PARENTAL STATES
	 */
	private void saveParentalStates()
	{
		JSONArray array = new JSONArray();
		// Follows HashMap iteration order, so entry order in the file is unspecified.
		for (String key : parentalStates.keySet()) 
		{
			JSONObject jsonObject = new JSONObject();	
			try 
			{
				jsonObject.put(PARENTAL_KEY_KEY, key);
				jsonObject.put(PARENTAL_VALUE_KEY, parentalStates.get(key));
				array.put(jsonObject);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Replaces the whole file with a snapshot of the entire map.
		saveStringToFile(PARENTAL_FILE_NAME, array.toString());
	}
}
