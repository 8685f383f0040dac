/*
 * Reads and writes single-line values in kernel sysfs files that control video output and H.265
 * decoder double-write mode. It also reports the chip name and the app version code. All sysfs
 * access goes through readSysFile and writeSysFile, which do nothing unless the static block found
 * active_leave_frame set to 1 in the configuration.
 */
package app.system;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import config.ConfigReader;
import cn.drarito.mobile.tv.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

public class VideoSystemHelper {
	
	private static final String TAG = "itvapp";
	
	private static final String DOUBLE_WRITE_MODE_PATH = "sys/module/amvdec_h265/parameters/double_write_mode";
	private static final String DISABLE_VIDEO_PATH = "/sys/class/video/disable_video";

	/**
	 * Set once at class load; stays false when the config is missing or the value is not 1.
	 */
	private static boolean enabled = false;
	static{
		Properties p = ConfigReader.readConfigFromSysEtc();
		if(p!=null){
			int v = StringUtils.toInt((String)p.get("active_leave_frame"));
			if(v == 1){
				enabled = true;
			}
		}
	}
	
	private static String readSysFile(String sysFilePath){
		// Disabled returns "", while a read failure returns null; callers comparing against "0" or
		// "2" treat both as a different value.
		if(!enabled){
			return "";
		}
		String result = null;
		try {
			// readLine on this reader returns only the first line of the file.
			BufferedReader reader = new BufferedReader(new FileReader(sysFilePath), 1);
			try {
				result = reader.readLine();
				
				Log.v(TAG, "readSysFile path=" + sysFilePath + ",value=" + result);
				
			} finally {
				/**
				 * 关闭流
				 */
				reader.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "IOException when read " + sysFilePath);
		}
		return result;
	}
	
	private static void writeSysFile(String sysFilePath, String value){
		if(!enabled){
			return;
		}
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(sysFilePath));
			try {
				writer.write(String.valueOf(value));
			} finally {
				/**
				 * 关闭流
				 */
				writer.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch(Exception e){
			Log.e(TAG, "write sys file " + sysFilePath +" ERROR!", e);
		}
	}
	
	public static String getChip(){
		Properties p = ConfigReader.readConfigFromSysEtc();
		String chip = Build.BRAND;
		
		if(p!=null){
			String tChip = p.getProperty("device_solution");
			if(!StringUtils.isEmpty(tChip)){
				chip = tChip;
			}
		}
		
		try {
			// Spaces become underscores, e.g. "Foo Box" becomes "Foo_Box"; if replace throws, such
			// as on a null chip, "Android" is returned.
			chip = chip.replace(" ", "_");
		} catch (Exception e) {
			chip = "Android";
		}
		return chip;
	}

	public static long getVersionCode(Context ctx) {
		PackageManager manager = ctx.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package yields 0 instead of a version.
			return 0;
		}
		return info.versionCode;
	}
	
	
	public static void resetSurface(){
		writeSysFile(DISABLE_VIDEO_PATH, "2");
		// Reads back after writing so the resulting value is logged.
		readSysFile(DISABLE_VIDEO_PATH);
	}
	
	/**
	 * 全屏
	 */
	public static void setDoubleWriteModeFullScreen(){
		
		String old = readSysFile(DOUBLE_WRITE_MODE_PATH);
		
		// Writes only when the current value differs; when disabled, the read returns "" and the
		// write is a no-op.
		if(!"0".equals(old)){
			writeSysFile(DOUBLE_WRITE_MODE_PATH, "0");
		}
	}
	
	/**
	 * 小屏
	 */
	public static void setDoubleWriteModeSmallScreen(){
		
		String old = readSysFile(DOUBLE_WRITE_MODE_PATH);
		
		if(!"2".equals(old)){
			writeSysFile(DOUBLE_WRITE_MODE_PATH, "2");
		}
	}

}
