/*
 * Static helpers shared by the proxy: null and empty checks, UTF-8 conversion between strings,
 * bytes and streams, hex and Base64 encoding, GUID formatting, regex-based editing of URLs (query
 * parameters, host, first host label), and file names taken from URL paths. No state is kept, so
 * each method works only on its arguments. The stream readers close the stream they are given and
 * log failures through LogUtils under the "m3u8" tag instead of throwing. The URL helpers work on
 * raw text: names and values are neither encoded nor decoded, and parameter names go into regex
 * patterns as given.
 */
package com.jaldelio.playProxy.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用工具
 */

public class CommonUtils {

    /**
     * 返回给定的字符串是否为空
     *
     * @param s
     * @return
     */
    public static boolean isNullOrEmpty(String s) {
        // Whitespace-only strings and the literal text "null" in any case count as empty, but "
        // null " with spaces matches neither test and gives false.
        return s == null || s.trim().length() == 0 || "null".equalsIgnoreCase(s);
    }

    /**
     * 返回给定的字符数组组是否为空
     *
     * @param data
     * @return
     */
    public static boolean bytesIsNullOrEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * 替换给定的文件后缀名
     *
     * @param fileName  文件名
     * @param extension 后缀名
     * @return 替换后缀名后的文件名
     */
    public static String replaceFileExtension(String fileName, String extension) {
        // A null fileName throws inside the try, the catch swallows it, and null is returned.
        try {
            int extLastDot = fileName.lastIndexOf(".");
            int extLastPathSeparator = fileName.lastIndexOf("\\");
            int extLastPathSeparator2 = fileName.lastIndexOf("/");

            // The dot must come after the last '\\' and '/' so that a dot in a directory name is
            // not taken as the extension. With ".ts", "a/f.mp4" gives "a/f.ts" and "a.d/f" gives
            // "a.d/f.ts". The extension argument must carry its own dot.
            if (extLastDot > extLastPathSeparator &&
                    extLastDot > extLastPathSeparator2) {

                fileName = fileName.substring(0, extLastDot) + extension;
            } else {
                fileName += extension;
            }
        } catch (Exception exc) {
            // 替换文件扩展名失败
        }
        return fileName;
    }

    /**
     * 获取两个链表是否相等
     *
     * @param list1 链表1
     * @param list2 链表2
     * @return true：相等；false：不同
     */
    public static boolean equalList(List<String> list1, List<String> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }

        if (list1 == null || list2 == null
                || list1.size() != list2.size()) {
            return false;
        }

        for (int i = 0; i < list1.size(); i++) {
            // Elements are compared in order and case-insensitively, so ["A","b"] equals ["a","B"]
            // but not ["b","a"].
            if (!list1.get(i).equalsIgnoreCase(list2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * bytes[]转字符串
     *
     * @param data bytes[]
     * @return 字符串
     */
    public static String bytesToString(byte[] data) {
        String tmp = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the null fallback applies
            // only if that lookup fails.
            tmp = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return tmp;
    }

    /**
     * 字符串转bytes[]
     *
     * @param data 字符串
     * @return bytes[]
     */
    public static byte[] stringToBytes(String data) {
        byte[] tmp = null;
        try {
            // Blank or whitespace-only input yields an empty array rather than the bytes of the
            // spaces, so "  " becomes {}.
            if (data == null || data.trim().equals("")) {
                return new byte[]{};
            }
            tmp = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return tmp;
    }

    /**
     * 将InputStream写入byte[]
     */
    public static byte[] inputStreamToBytes(InputStream inStream) {
        byte[] buffer;
        ByteArrayOutputStream outStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // Data is read in 64-byte chunks until read returns -1 or 0. The finally block closes
            // the caller's stream, so the stream cannot be reused afterwards.
            byte[] temp = new byte[64];
            int len;
            while ((len = inStream.read(temp, 0, temp.length)) > 0) {
                outStream.write(temp, 0, len);
            }
            buffer = outStream.toByteArray();
        } catch (IOException e) {
            LogUtils.d("m3u8", e.toString());
            // On a read error the bytes already copied are dropped and an empty array is returned.
            buffer = new byte[]{};
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                LogUtils.d("m3u8", e.toString());
            }
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                LogUtils.d("m3u8", e.toString());
            }
        }
        return buffer;
    }

    /**
     * 将InputStream转换成字符串
     *
     * @param inStream InputStream
     * @return 字符串
     */
    public static String inputStreamToString(InputStream inStream) {
        StringBuilder resultBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips "\n", "\r" or "\r\n", and each line is then ended with "\n".
                // Line endings are therefore normalised, and a final "\n" is added even when the
                // input had none.
                resultBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            // On a read error the lines read so far are still returned.
            LogUtils.d("m3u8", e.toString());
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                LogUtils.d("m3u8", e.toString());
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                LogUtils.d("m3u8", e.toString());
            }
        }
        return resultBuilder.toString();
    }

    /**
     * bytes[]转inputStream
     *
     * @param bytes bytes[]
     * @return InputStream
     */
    public static InputStream bytesToInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }

    /**
     * 将字符串转换成base64字符串
     */
    public static String string2Base64(String content) {
        // Null or blank content becomes an empty array, so the result is "". NO_WRAP keeps the
        // Base64 output on a single line.
        byte[] buffer = stringToBytes(content);
        return new String(Base64.encode(buffer, Base64.NO_WRAP));
    }

    /**
     * 将十六进制字符串转换成bytes[]
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Upper-casing first lets one replace remove both "0x" and "0X", and charToByte only
        // recognises upper-case digits.
        hexString = hexString.toUpperCase(Locale.ENGLISH).replace("0X", "");
        // Integer division drops an odd trailing digit, so "ABC" yields the single byte 0xAB.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // For example, "1f" becomes "1F", then (1 << 4) | 15 = 31 = 0x1F.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 将十六进制转换成字节
     */
    public static byte charToByte(char c) {
        // A digit's index in the upper-case table is its value. Any other character gives indexOf
        // -1, which is cast to byte -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 将字节转换为十六进制字符串
     *
     * @param data bytes[]
     * @return 十六进制字符串
     */
    public static String bytesToHexString(byte[] data) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null, not "".
        if (data == null || data.length <= 0) {
            return null;
        }
        for (byte datum : data) {
            // Masking with 0xFF maps a negative byte to 0-255, so -1 gives "ff" rather than
            // "ffffffff".
            int v = datum & 0xFF;
            String hv = Integer.toHexString(v);
            // Single-digit values get a leading zero: 10 gives "a", which becomes "0a". The output
            // is lower case.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 将字符串转换成整型，如果格式错误，则返回默认值
     *
     * @param str          字符串
     * @param defaultValue 缺省值
     * @return int
     */
    public static int stringToInt(String str, int defaultValue) {
        try {
            // Any parse failure returns defaultValue. This covers null, surrounding spaces and
            // values outside int range.
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 生成UUID
     *
     * @return uuid 字符串
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 将GUID格式化为8-4-4-4-12的小写形式，长度不符时返回空字符串
     *
     * @param guid GUID字符串
     * @return 格式化后的GUID
     */
    public static String formatGuid(String guid) {
        // Hyphens and braces are stripped and the rest is lower-cased, and only exactly 32
        // remaining characters are formatted. For example, "{0123456789ABCDEF0123456789ABCDEF}"
        // gives "01234567-89ab-cdef-0123-456789abcdef". The characters are not checked to be hex.
        String hex = guid.replace("-", "").replace("{", "").replace("}", "").toLowerCase();
        if (hex.length() != 32) {
            return "";
        }
        return String.format(Locale.US, "%s-%s-%s-%s-%s",
                hex.substring(0, 8),
                hex.substring(8, 12),
                hex.substring(12, 16),
                hex.substring(16, 20),
                hex.substring(20, 32));
    }

    /**
     * 在URL后面追加参数，如果URL中存在参数，则通过&追加，否则，通过”？“指定。通过hashmap设置参数名和参数值。
     *
     * @param url  URL
     * @param args 参数组
     * @return URL
     */
    public static String appendUrlParam(String url, Map<String, String> args) {
        String lead = "?";
        // A '?' anywhere in the URL selects '&' as the first separator.
        if (url.contains("?")) {
            lead = "&";
        }

        StringBuilder param = new StringBuilder();
        boolean flag = true;
        for (String key : args.keySet()) {
            param.append((flag ? lead : "&") + key + "=" + args.get(key));
            flag = false;
        }

        return url + param.toString();
    }

    /**
     * 在URL后面追加参数，通过hashmap设置参数名和参数值。
     *
     * @param map 参数组
     * @return 字符串
     */
    public static String map2UrlParam(Map<String, String> map) {
        StringBuilder param = new StringBuilder();
        boolean flag = true;
        for (String key : map.keySet()) {
            // There is no leading separator, so {a=1, b=2} gives "a=1&b=2" in the map's iteration
            // order.
            param.append((flag ? "" : "&") + key + "=" + map.get(key));
            flag = false;
        }

        return param.toString();
    }

    /**
     * url encode
     *
     * @param s 字符串
     * @return 字符串
     */
    public static String urlEncode(String s) {
        // The single-argument encode uses the platform default charset and turns spaces into '+'.
        return URLEncoder.encode(s);
    }

    /**
     * 返回左填充的字符串
     *
     * @param fillChar 填充字符
     * @param length   字符串长度
     * @param source   源字符串
     * @return 字符串
     */
    public static String padLeft(char fillChar, long length, String source) {
        String target = "";
        // A source already at least length long is returned unchanged. For example, ('0', 5, "42")
        // gives "00042".
        if (source.length() < length) {
            for (int i = 0; i < length - source.length(); i++) {
                target += fillChar;
            }
        }
        target += source;
        return target;
    }

    /**
     * 返回指定的url的cdn名
     *
     * @param url url
     * @return cdn
     */
    public static String getCdnName(String url) {
        Pattern pattern = Pattern.compile("(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(2) : "";
    }

    /**
     * 替换指定url的cdn名
     *
     * @param url           url
     * @param replaceString 替换的cdn名
     * @return url
     */
    public static String replaceCdnName(String url, String replaceString) {
        // Only that first label is swapped; the scheme and everything from the first dot on are
        // kept. replaceString becomes part of the replacement text, so a '$' or '\\' in it is read
        // as a group reference or escape.
        return url.replaceAll("(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)", "$1" + replaceString + "$3");
    }

    /**
     * 替换指定url的主机名
     *
     * @param url           url
     * @param replaceString 主机名
     * @return url
     */
    public static String replaceDomain(String url, String replaceString) {
        return url.replaceAll("(?i)(http://|https://)([^\\/]+)(.*)", "$1" + replaceString + "$3");
    }

    /**
     * 返回指定url的主机名
     *
     * @param url url
     * @return 主机名
     */
    public static String getDomain(String url) {
        Pattern pattern = Pattern.compile("(?i)(http://|https://)([^\\/]+)(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        // Without an http or https scheme the input itself is returned.
        return matcher.find() ? matcher.group(2) : url;
    }

    /**
     * 替换指定url的参数值，如果url参数值不存在，则会在url追加参数
     *
     * @param url      url
     * @param argNames 参数
     * @param argValue 参数值
     * @return url
     */
    public static String replaceUrlParam(String url, String argNames, String argValue) {
        if (isNullOrEmpty(url)) {
            return url;
        }

        // argNames is inserted as regex, so characters such as '.' keep their pattern meaning. The
        // required leading '?' or '&' stops a longer name ending in argNames from matching.
        Pattern pattern = Pattern.compile("([\\?\\&])" + argNames + "=([^\\&]*)(\\&?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.replaceAll(matcher.group(1) + argNames + "=" + argValue + matcher.group(3));
        } else {
            // An absent name is appended after '&' if a query already exists, otherwise after '?'.
            if (url.contains("?")) {
                return url + "&" + argNames + "=" + argValue;
            } else {
                return url + "?" + argNames + "=" + argValue;
            }
        }
    }

    /**
     * 获取指定url的参数值
     *
     * @param url      url
     * @param argNames 参数
     * @return 参数值
     */
    public static String getUrlParam(String url, String argNames) {
        Pattern pattern = Pattern.compile("[\\?\\&]" + argNames + "=([^\\&]*)(\\&?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        // Returns the raw, undecoded value of the first occurrence: "" for "a=" with no value, and
        // null when the name is absent.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * 移除指定url的参数名和参数值
     *
     * @param url      url
     * @param argNames 参数名
     * @return url
     */
    public static String removeUrlParam(String url, String argNames) {
        if (isNullOrEmpty(url)) {
            return url;
        }

        Pattern pattern = Pattern.compile("([\\?\\&])" + argNames + "=([^\\&]*)(\\&?)(\\&?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            StringBuffer sb = new StringBuffer();
            do {
                // When a '&' follows the pair, the pair's own leading separator is kept ('?' stays
                // '?', and a leading '&' is kept as '&'); when nothing follows, the separator goes
                // too. For example, "?a=1&b=2" gives "?b=2", "?b=2&a=1&c=3" gives "?b=2&c=3",
                // "?b=2&a=1" gives "?b=2", and "p?a=1" gives "p".
                String rep = matcher.group(3).equalsIgnoreCase("&") ? (matcher.group(1).equalsIgnoreCase("?") ? matcher.group(1) : matcher.group(3)) : "";
                // quoteReplacement keeps the chosen '?' or '&' literal, while appendReplacement
                // and appendTail rebuild the URL around every removed pair.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(rep));
            } while (matcher.find());
            matcher.appendTail(sb);
            return sb.toString();
        } else {
            return url;
        }
    }

    /**
     * 获取指定url的文件名
     *
     * @param url url
     * @return 文件名
     */
    public static String getFileName(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath();
            if (path == null) {
                return "";
            }
            // split drops trailing empty strings, so the path "/v/" gives "v", while "/" yields no
            // segments and so "".
            String[] pathSegment = path.split("/");
            return pathSegment.length > 0 ? pathSegment[pathSegment.length - 1] : "";
        } catch (URISyntaxException ignored) {
            // Strings that are not valid URIs, such as ones containing spaces, give "".
            return "";
        }
    }

    /**
     * 获取指定url不带扩展名的文件名
     *
     * @param url url
     * @return 不带扩展名的文件名
     */
    public static String getFileNameWithoutExtension(String url) {
        String filename = getFileName(url);
        // Keeps everything before the first dot, so "a.b.ts" gives "a". A name with no dot is
        // returned whole.
        String[] split = filename.split("\\.");
        return split.length > 0 ? split[0] : "";
    }

    /**
     * 获取指定url的扩展名
     *
     * @param url url
     * @return 扩展名
     */
    public static String getFileExtension(String url) {
        try {
            String filename = getFileName(url);
            String[] split = filename.split("\\.");
            // Takes the text between the first and second dot, so "seg.ts" gives ".ts" and
            // "a.tar.gz" gives ".tar". With no dot the array has a single element, indexing [1]
            // throws, and the catch returns "".
            return split.length > 0 ? "." + split[1] : "";
        } catch (Exception ignored) {
        }
        return "";
    }
}
