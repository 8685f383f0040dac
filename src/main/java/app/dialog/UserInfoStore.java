/*
 * Keeps user data in a separate private SharedPreferences file per server host, named by the MD5
 * of the host taken from the domain string. Every read and write first calls getSharedPreferences,
 * which resolves the file again and stores it in the preferences field, so that field reflects the
 * last domain used. A single instance holds the first Context passed.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import crypto.Md5Encoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 经过md5校验过得用户信息管理类（所有用户信息必须要放到该类中，否则无法获取用户数据）
 * 
 *
 */
public class UserInfoStore
{
	private SharedPreferences preferences = null;

    private final Context context;
    private static UserInfoStore instance;
    private UserInfoStore(Context ctx) {
		context = ctx;
    }
    
    
    /** 获取http通讯地址 */
    private String extractHost(String str) 
    {
        if(str == null || str.trim().equals("")) 
        {
            return null;
        }

        Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher m = p.matcher(str);

        String host;
        if (m.find()) 
        {
            host = m.group();
        } 
        else
        {
            host = "";
        }
        // With no dotted match, such as "localhost", the whole input string serves as the host.
        if (host == "" || host.length() == 0) 
        {
            host = str;
        }
        return host;
    }

    public static UserInfoStore getInstance(Context ctx) 
    {
      if (instance == null) 
      {
    	  instance = new UserInfoStore(ctx);
      } 
      return instance;
    }

	/**
	 * 获取 SharedPreferences
	 * @return
	 */
	public SharedPreferences getSharedPreferences(String domain)
	{	
		String fileName = Md5Encoder.MD5Encode(extractHost(domain));
		// The same host always maps to the same file, and MODE_PRIVATE limits it to this app.
		preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * 根据key获取value
	 * @param key
	 * @return
	 */
	public String getUserInformation(String domain, String key, String defaultValue) 
	{
		return getSharedPreferences(domain).getString(key, defaultValue);
	}
	
	/**
	 * 保存用户数据对象
	 * @param domain
	 * @param key
	 * @param value
	 */
	public synchronized void saveUserInformation(String domain, String key, String value)
	{
		Editor editor = getSharedPreferences(domain).edit();
		// Remove then put in one editor, committed synchronously, leaves only the new value.
		editor.remove(key);
		editor.putString(key, value);
		editor.commit();

	}
}
