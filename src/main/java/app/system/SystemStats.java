/*
 * Reports CPU usage and memory figures read from /proc and ActivityManager, formatted for display.
 * CPU usage is a delta between successive getUsage calls, kept in static fields, so the first call
 * measures from boot.
 */
package app.system;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemStats {
	private static long lastTotal;
	private static long lastIdle;
	private static double usage;

	private SystemStats() {
	}

	/**
	 * Splitting on a single space leaves an empty column[1] because of the double space after
	 * "cpu", so columns 2 to 5 are user, nice, system and idle. Example: the busy total rises from
	 * 900 to 1000 and idle from 400 to 500, so usage = 100*100/(100+100) = 50.
	 */
	private static void refreshCpuUsage() {
		try {
			// 获取PROC文件的第一行
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream("/proc/stat")),1000);
			String cpuUse = reader.readLine();
			reader.close();

			// 将第一行按空格切片
			String[] columns = cpuUse.split(" ");
			// 获取当前两个总量，一个是总使用量，一个是空闲
			long totalCpuUse = Long.parseLong(columns[2])
					+ Long.parseLong(columns[3]) + Long.parseLong(columns[4]);
			long idleCpu = Long.parseLong(columns[5]);
			// 计算和上一次的时间差
			usage = 100.0F * (totalCpuUse - lastTotal) / (totalCpuUse - lastTotal + idleCpu - lastIdle);
			// 保存本次的总量，供下次计算
			lastTotal = totalCpuUse;
			lastIdle = idleCpu;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return Formatter.formatFileSize(context, mi.availMem);
	}

	/**
	 * The first line "MemTotal: 2048000 kB" gives columns[1] = 2048000, times 1024 for bytes. An
	 * IOException leaves 0, which is formatted as zero size.
	 */
	public static String getTotalMemory(Context context) {
		long initial_memory = 0;

		try {// /proc/meminfo读出的内核信息进行解释
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(
					fileReader, 8192);
			String readLine = reader.readLine();

			// Total Memory
			String[] columns = readLine.split("\\s+");
			initial_memory = 1024L * (Integer.valueOf(columns[1]));
			reader.close();

		} catch (IOException e) {
		}

		return Formatter.formatFileSize(context, initial_memory);// Byte转换为KB或者MB，内存大小规范
	}

	public static double getUsage() {
		refreshCpuUsage();
		return usage;
	}
}
