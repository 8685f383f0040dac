package app.system;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Static CPU sampler. The previous totals live in static fields, so every caller shares one
 * baseline.
 */
public class SystemStats {
	private static long lastTotal;
	private static long lastIdle;
	private static double usage;

	private SystemStats() {
	}

	private static void refreshCpuUsage() {
		try {
			// 获取PROC文件的第一行
			BufferedReader localBufferedReader = new BufferedReader(
					new InputStreamReader(new FileInputStream("/proc/stat")),1000);
			String cpuUse = localBufferedReader.readLine();
			localBufferedReader.close();

			// 将第一行按空格切片
			String[] arrayOfString1 = cpuUse.split(" ");
			// 获取当前两个总量，一个是总使用量，一个是空闲
			long totalCpuUse = Long.parseLong(arrayOfString1[2])
					+ Long.parseLong(arrayOfString1[3]) + Long.parseLong(arrayOfString1[4]);
			long idleCpu = Long.parseLong(arrayOfString1[5]);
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

	public static String getTotalMemory(Context context) {
		long initial_memory = 0;

		try {// /proc/meminfo读出的内核信息进行解释
			FileReader localFileReader = new FileReader("/proc/meminfo");
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			String readLine = localBufferedReader.readLine();

			// Total Memory
			String[] arrayOfString = readLine.split("\\s+");
			// The first line is MemTotal in kB, so times 1024 gives bytes. On a read error 0 is
			// formatted.
			initial_memory = 1024L * (Integer.valueOf(arrayOfString[1]));
			localBufferedReader.close();

		} catch (IOException e) {
		}

		return Formatter.formatFileSize(context, initial_memory);// Byte转换为KB或者MB，内存大小规范
	}

	public static double getUsage() {
		refreshCpuUsage();
		return usage;
	}
}
