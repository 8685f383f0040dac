/*
 * Holds static string helpers used across the app: null and blank checks, lenient number parsing,
 * time formatting, building and escaping text for SQL and URLs, and a blocking network read that
 * resolves a playlist link. Most helpers lean on isEmpty(String), which counts null,
 * whitespace-only text and any casing of "null" as empty, so these callers treat the literal word
 * "null" like a missing value. parseUrl is the only method that does I/O and calls extractKeyParam
 * first so a key parameter from the request URL can be carried onto the resolved link.
 */
package cn.drarito.mobile.tv.utils;

import android.os.Build;
import android.text.Html;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Scans the query of the given URL; the first parameter whose text contains "key" anywhere
	 * decides the result. For example, "a=1&key=abc" gives "&key=abc". If that parameter does not
	 * split into exactly two parts around '=', the loop stops and null is returned instead of
	 * checking later parameters.
	 */
	private static String extractKeyParam(String url) throws Exception {
		String query = new URL(url).getQuery();
		if (query == null) {
			return null;
		}
		for (String param : query.split("&")) {
			if (param.contains("key")) {
				String[] temp = param.split("=");
				if (temp.length == 2) {
					return "&key=" + temp[1];
				}
				break;
			}
		}
		return null;
	}

	/**
	 * 当字符串为null、空白或者为"null"时返回"",其余直接返回原字符串
	 */
	public static String enableNotNull(String params) {
		// isEmpty already maps null, blank text and "null" in any casing to empty, so only exact
		// "null" could reach the next check.
		if (StringUtils.isEmpty(params)) {
			params = "";
		}
		if (params.equals("null")) {
			params = "";
		}
		return params;
	}

	/**
	 * 判断两个字符串是否相等(忽略首尾空白和大小写)
	 */
	public static boolean equals(String strInput1, String strInput2) {
		// Two values that both count as empty are equal, so null, "  " and "NULL" all match each
		// other.
		if (StringUtils.isEmpty(strInput1) && StringUtils.isEmpty(strInput2)) {
			return true;
		}

		if (StringUtils.isEmpty(strInput1) || StringUtils.isEmpty(strInput2)) {
			return false;
		}

		// Compares trimmed, lower-cased text, so " Abc" and "abc " are equal.
		if (strInput1.trim().length() != strInput2.trim().length()) {
			return false;
		}

		if (strInput1.trim().toLowerCase()
				.equals(strInput2.trim().toLowerCase())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 将以下格式转换为显示格式。 MTVVH格式： 20140218094900 显示格式：2014-02-18 09:49
	 */
	public static String formatMtvVHTime(String string) {
		// Needs at least 13 characters; a 12-character value such as "201402180949" gives null.
		// Seconds are dropped from the output.
		if (string != null && string.length() > 12) {
			return new StringBuffer().append(string.substring(0, 4))
					.append("-").append(string.substring(4, 6)).append("-")
					.append(string.substring(6, 8)).append(" ")
					.append(string.substring(8, 10)).append(":")
					.append(string.substring(10, 12)).toString();
		}

		return null;
	}

	/**
	 * 将所给的秒数格式化为时间<br>
	 * <p>例如:< 3600 返回 00:00;>=3600 返回 00:00:00
	 */
	public static String formatSeekbarTime(int time) {
			
		// Hours appear only from one hour up. For example, 3725 seconds gives "01:02:05" and 125
		// gives "02:05".
		if (time >= 3600) {
			int minute = time / 60;
			int hour = minute / 60;
			minute = minute % 60;
			time = time % 60;
			return String.format("%02d:%02d:%02d", hour, minute, time);
		}

		int minute = time / 60;
		time = time % 60;
		return String.format("%02d:%02d", minute, time);

	}

	/**
	 * 将所给的值格式化为时间长度格式01:10:10(hh:MM:ss)
	 */
	public static String formatVideoTime(long time) {
		// The long is cast to int before dividing. Hours are shown only when non-zero, so 3725
		// gives "01:02:05" and 59 gives "00:59".
		int second = (int) time;
		int hour = 0;
		int minute = second / 60;

		hour = minute / 60;
		second = second % 60;
		minute = minute % 60;
		if (hour > 0)
			return String.format("%02d:%02d:%02d", hour, minute, second);
		return String.format("%02d:%02d", minute, second);
	}
	
	/**
	 * 通过位置返回时间段中对应的字符串
	 * @param values 时间段
	 * @param position 下标位置
	 */
	public static String getStrValueByIndex(String values ,int position){
		
		if (!isEmpty(values)) {
			String[] array = values.split("\\|");
			String value = null;
			//最大有效下标24;
			if(position >= 25 ) position = 24;
			if(position < 0) position = 0;
	
			while (position >= 0) {
				value = array[position];
				if (!value.equals("?"))
					break;
	
				if (position == 0) {
					value = "";
					break;
				}
	
				position--;
			}
			return value;
		}else {
			return null;
		}
	}

	/**
	 * 判断字符是否为中文
	 */
	public static boolean isChinese(String s) {
		// Checks only the first character: a binary form longer than 8 digits means a code above
		// 255, so any such character counts, not only Chinese ones. An empty string cannot be
		// indexed here.
		String st = Integer.toBinaryString((s.toCharArray())[0]);
		if (st.length() > 8)
			return true;
		return false;

	}

	/**
	 * 判断字符串是否为空
	 */
	public static boolean isEmpty(String params) {
		// A String argument picks this overload rather than the CharSequence one, so blank text
		// and "null" also count as empty.
		if (params == null || params.trim().length() == 0)
			return true;
		if (params.equalsIgnoreCase("null"))
			return true;
		return false;
	}

	/**
	 * 读取链接内容：遇到m3u8行返回该行(存在key则追加到后面)，遇到ts行返回原链接.
	 */
	public static String parseUrl(String urlPath) {

		if (isEmpty(urlPath))
			return null;

		StringBuffer buffer = new StringBuffer();
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			// The key is read before connecting, so a malformed URL throws here and falls into the
			// catch, which returns "".
			String key = extractKeyParam(urlPath);
			URL url = new URL(urlPath);
			connection = (HttpURLConnection) FirebasePerfUrlConnection
					.instrument(url.openConnection());
			connection.setConnectTimeout(5000);
			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are read in order and the first match stops the read. "m3u8" is tested
				// before "ts", so a line holding both returns that line plus any key. Otherwise a
				// "ts" line returns the request URL itself. With no match, or on any exception,
				// the result is "".
				if (line.contains("m3u8")) {
					buffer.append(line);
					if (!isEmpty(buffer.toString()) && !isEmpty(key))
						buffer.append(key);
					break;
				}

				if (line.contains("ts")) {
					buffer.append(urlPath);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return buffer.toString();
	}

	/**
	 * 将list转成sql的条件格式
	 * 
	 * @param values
	 *            值list
	 */
	public static String toSqlString(List<String> values) {
		if (values != null && !values.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			for (String value : values) {
				buffer.append("'");
				// 单引号转义，防止SQL注入
				buffer.append(value == null ? null : value.replace("'", "''"));
				buffer.append("',");
			}

			String sql = buffer.toString();
			if (!isEmpty(sql)) {
				// Drops the trailing comma left by the last element.
				sql = sql.substring(0, sql.length() - 1);
			}

			return sql;
		}
		return null;
	}

	public static String toString(Object obj) {
		return obj == null ? null : obj.toString();
	}

	/***
	 * 去除字符串前面的0
	 */
	public static String trimZero(String string) {
		// Removes only one leading zero: "007" becomes "07". The argument must not be null.
		if (string.startsWith("0")) {
			return string.substring(1);
		}
		return string;
	}

	/**
	 * Only null or zero length count here; unlike isEmpty(String), whitespace and "null" are not
	 * treated as empty.
	 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	// List
	public static boolean isEmpty(List<?> list) {
		return list == null || list.size() == 0;
	}

	// Map
	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * null转为"",其余直接返回原字符串
	 */
	public static String ignoreNull(String params) {
		return params == null ? "" : params;
	}

	public static String noNull(String params) {
		return ignoreNull(params);
	}

	public static int toInt(String value) {
		return toInt(value, 0);
	}

	/**
	 * 字符串转int,为空或格式不对时返回默认值
	 */
	public static int toInt(String value, int defValue) {
		if (isEmpty(value)) {
			return defValue;
		}
		try {
			// Surrounding whitespace is trimmed first. Non-numeric text, or values beyond the int
			// range such as "99999999999", return defValue.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static long toLong(String value, long defValue) {
		if (isEmpty(value)) {
			return defValue;
		}
		try {
			// Uses the same rules as toInt, but with the long range.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * 字符串转float,为空或格式不对时返回0
	 */
	public static float toFloat(String value) {
		if (isEmpty(value)) {
			return 0f;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	/**
	 * html文本转为可显示的文本
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence fromHtml(String html) {
		if (html == null) {
			return "";
		}
		// On Android N and later, the legacy mode asks for the same block spacing as the older
		// single-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}

	/**
	 * 在url后追加参数key=value(value经URL编码,null作为"")
	 */
	public static String construstUrl(String url, String key, String value) {
		if (url == null) {
			return null;
		}
		String encoded;
		try {
			// URLEncoder writes spaces as '+'. The key is appended without encoding.
			encoded = URLEncoder.encode(ignoreNull(value), "UTF-8");
		} catch (Exception e) {
			encoded = ignoreNull(value);
		}
		StringBuilder builder = new StringBuilder(url);
		if (url.indexOf('?') < 0) {
			builder.append('?');
		} else if (!url.endsWith("?") && !url.endsWith("&")) {
			builder.append('&');
		}
		return builder.append(key).append('=').append(encoded).toString();
	}

}
