/*
 * Static helpers that convert between bytes, hex strings, text and streams, and that pick apart or
 * rewrite URL strings and file names. The methods keep no shared state and are independent except
 * for a few chains. getFileExtension and getFileNameWithoutExtension split the result of
 * getFileName. hexStringToBytes decodes each digit through charToByte. removeUrlParam and
 * replaceUrlParam return the input untouched when isNullOrEmpty accepts it. Many failures are
 * absorbed into a fallback value ("", null, an empty array or a caller default) rather than
 * thrown.
 */
package app.util2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName GeneralUtils
 * @Description 提供字符串/文件名处理，URL处理，二进制转换等功能
 */
public class GeneralUtils {
  /**
   * @Title bytesIsNullOrEmpty
   * @Description 判定字节数组是否是Null或长度为0
   */
  public static boolean bytesIsNullOrEmpty(byte[] inBytes) {
    return inBytes == null || inBytes.length == 0;
  }

  /**
   * @Title bytesToHexString
   * @Description 将字节数组转换为16进制字符串
   */
  public static String bytesToHexString(byte[] bytes) {
    StringBuilder buff = new StringBuilder("");
    // Null or empty input yields null rather than "", so callers must check the result.
    if (bytes == null || bytes.length <= 0) {
      return null;
    }
    for (int i = 0; i < bytes.length; ++i) {
      // Masking with 0xFF maps negative bytes to 128-255, so toHexString gives two digits instead
      // of a sign-extended eight-digit value. A single digit gets a leading 0, so {0x0A,
      // (byte)0xFF} becomes "0aff", in lowercase.
      final int v = bytes[i] & 0xFF;
      final String hv = Integer.toHexString(v);
      if (hv.length() < 2) {
        buff.append(0);
      }

      buff.append(hv);
    }

    return buff.toString();
  }

  /**
   * @Title bytesToInputStream
   * @Description 将字节数组转换为输入流
   */
  public static InputStream bytesToInputStream(byte[] bytes) {
    // The stream reads from the caller's array without copying it, so later changes to the array
    // show through.
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    return bais;
  }

  /**
   * @Title bytesToString
   * @Description 将字节数组转换为字符串
   */
  public static String bytesToString(byte[] bytes) {
    String result = null;
    try {
      // UTF-8 is a charset every Java runtime must support, so the swallowed exception leaves
      // result null only in theory; malformed bytes are replaced, not rejected.
      result = new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    return result;
  }

  /**
   * @Title charToByte
   * @Description 将字符转换为字节
   */
  public static byte charToByte(char c) {
    // Only uppercase hex digits map to 0-15, and any other char, lowercase included, gives -1.
    // That is why hexStringToBytes uppercases its input first.
    return (byte)"0123456789ABCDEF".indexOf(c);
  }

  /**
   * @Title equalList
   * @Description 比较两个List的值是否相等（不区分大小写）
   */
  public static boolean equalList(List<String> list1, List<String> list2) {
    if(list1 == null && list2 == null) {
      return true;
    }

    if(list1 == null || list2 == null) {
      return false;
    }

    // Lists match only at equal length and, position by position, equal ignoring case, so order
    // matters: [A, b] equals [a, B] but not [b, a].
    if (list1.size() == list2.size()) {
      for (int i = 0; i < list1.size(); i++) {
        if(!list1.get(i).equalsIgnoreCase(list2.get(i))) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * @Title formatGuid
   * @Description 格式化GUID字符串(去掉"{}"括号和"-"，分成8-4-4-4-12 5段)
   */
  public static String formatGuid(String str){
    // Braces and dashes anywhere are dropped before the length check, and exactly 32 characters
    // must remain. "{ABCDEF01-2345-6789-ABCD-EF0123456789}" becomes
    // "abcdef01-2345-6789-abcd-ef0123456789", and any other length returns "".
    str = str.replace("-", "");
    str= str.replace("{", "");
    str = str.replace("}", "");
    str = str.toLowerCase();
    if (str.length() != 32) {
      return "";
    } else {
      return String.format("%s-%s-%s-%s-%s", str.substring(0, 8), str.substring(8, 12), str.substring(12, 16), str.substring(16, 20), str.substring(20, 32));
    }
  }

  /**
   * @Title getCdnName
   * @Description 获取CDN类型
   */
  public static String getCdnName(String url) {
    String resultString = "";
    String pattern ="(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)";
    Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = r.matcher(url);
    if (m.find()) {
      resultString = m.group(2);
    }

    return resultString;
  }

  /**
   * @Title getDomain
   * @Description 获取完整URL的域名信息
   */
  public static String getDomain(String url) {
    String resultString = url;
    String pattern ="(?i)(http://|https://)([^\\/]+)(.*)";
    Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    Matcher m = r.matcher(url);
    if (m.find()) {
      resultString = m.group(2);
    }

    return resultString;
  }

  /**
   * @Title getFileExtension
   * @Description 根据URL或文件名获取文件后缀名，如：http://demo/demo1.mp4，输出为.mp4
   */
  public static String getFileExtension(String fileNameOrUrl) {
    try{
      // Works on getFileName's result, so the query is ignored. A name with no dot has no second
      // element, and the catch then returns "".
      String[] urlNode = getFileName(fileNameOrUrl).split("\\.");
      if(urlNode.length>0){
        return "."+urlNode[1];
      }
      else
      {
        return "";
      }
    }catch (Exception e){
      return "";
    }
  }

  /**
   * @Title getFileName
   * @Description 根据URL获取文件名称，如：http://demo/demo1.mp4，输出为demo1.mp4
   */
  public static String getFileName(String url) {
    try {
      // Parsing as a URI drops the query and fragment, and a bare name like "demo1.mp4" parses as
      // a relative path. Strings the URI parser rejects, such as ones containing spaces, give "".
      URI uri = new URI(url);
      String path = uri.getPath();
      if (path == null) {
        return "";
      }
      // String.split drops trailing empty strings, so a path "/dir/sub/" yields "sub", while a
      // root path "/" splits to an empty array and returns "".
      String[] pathArray = path.split("/");
      return pathArray.length > 0 ? pathArray[pathArray.length - 1] : "";
    } catch (URISyntaxException e) {
      return "";
    }
  }

  /**
   * @Title getFileNameWithoutExtension
   * @Description 返回不带后缀名的URL文件名，如：http://demo/demo1.mp4，输出为demo1
   */
  public static String getFileNameWithoutExtension(String url) {
    // Takes the text before the first dot, so "a.tar.gz" gives "a"; an empty name splits to [""]
    // and returns "".
    String[] urlNode = getFileName(url).split("\\.");
    if(urlNode.length>0){
      return urlNode[0];
    }else{
      return "";
    }
  }

  /**
   * @Title getUUID
   * @Description 生成一个UUID
   */
  public static String getUUID() {
    // A random (version 4) UUID in its 36-character hyphenated lowercase form.
    return UUID.randomUUID().toString();
  }

  /**
   * @Title getUrlParam
   * @Description 获取URL中指定参数的值，如：http://demo/demo1.mp4?id=123&name=aaa，指定名称为name，输出为aaa
   */
  public static String getUrlParam(String url,String paramName) {
    // The name is matched after ? or &, ignoring case, and group 1 runs to the next &. For
    // "...?id=123&name=aaa" with "name" the result is "aaa", "?name=&x" gives "", and an absent
    // name gives null.
    Matcher m = Pattern.compile("[\\?\\&]"+paramName+"=([^\\&]*)(\\&?)", Pattern.CASE_INSENSITIVE)
            .matcher(url);
    if (m.find()) {
      return m.group(1);
    }
    return null;
  }

  /**
   * @Title hexStringToBytes
   * @Description 16进制字符串转换为字节数组
   */
  public static byte[] hexStringToBytes(String hexString) {
    if (hexString == null || hexString.equals("")) {
      return null;
    }
    // Every "0X" is removed, not only a leading one, and an odd digit count drops the last digit:
    // "0x0A1" becomes {0x0A}.
    hexString = hexString.toUpperCase(Locale.ENGLISH).replace("0X", "");
    int length = hexString.length() / 2;
    char[] hexChars = hexString.toCharArray();
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      int pos = i * 2;
      // The high digit is shifted into the top nibble and the low digit ORed in: "1B" gives 1<<4 |
      // 11 = 0x1B.
      bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
    }

    return bytes;
  }

  /**
   * @Title inputStreamToBytes
   * @Description 输入流转换为字节数组
   */
  public static byte[] inputStreamToBytes(InputStream inputStream) {
    byte[] result = null;
    InputStream inputStreamTmp = inputStream;
    ByteArrayOutputStream outputStream = null;
    try {
      outputStream = new ByteArrayOutputStream();

      int count = -1;
      byte[] buffer = new byte[64];
      // Copies in 64-byte chunks until read reports the end of the stream.
      while ((count = inputStreamTmp.read(buffer, 0, buffer.length)) > 0) {
        outputStream.write(buffer, 0, count);
      }
      result = outputStream.toByteArray();
    } catch (IOException e) {
      // An I/O error discards whatever was read and yields an empty array.
      result = new byte[0];
    } finally {
      try {
        // The caller's stream is closed here after both success and an I/O error, so it cannot be
        // reused afterwards.
        inputStreamTmp.close();
      } catch (IOException e) {
      }

      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
        }
      }
    }

    return result;
  }

  /**
   * @Title inputStreamToString
   * @Description 将输入流转换为字符串
   */
  public static String inputStreamToString(InputStream inputStream) {
    StringBuilder stringBuilder = new StringBuilder();
    BufferedReader bufferedReader = null;
    try {
      // Decodes UTF-8 line by line. readLine strips each terminator and "\n" is added back, so
      // "\r\n" endings become "\n" and a non-empty result ends in "\n".
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

      String line = null;
      while ((line = bufferedReader.readLine()) != null) {
        stringBuilder.append(line + "\n");
      }
    } catch (IOException e) {

    } finally {
      try {
        // Closes the caller's stream as well as the reader wrapped around it.
        inputStream.close();
      } catch (IOException e) {
      }
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException e) {
        }
      }
    }

    // 读取出错时返回已读取的部分
    return stringBuilder.toString();
  }

  /**
   * @Title isNullOrEmpty
   * @Description 判定字符串是否是Null或长度为0或为空或是"null"（不区分大小写）
   */
  public static boolean isNullOrEmpty(String str) {
    // Whitespace-only strings count as empty, and so does "null" in any case, but only when
    // untrimmed: " null " is not empty.
    return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str);
  }

  /**
   * @Title padLeft
   * @Description 用指定字符填充字符串长度不足部分
   */
  public static String padLeft(char c, long fixlen, String str) {
    String ret = "";

    // Pads only when the string is shorter, so padLeft('0', 5, "42") gives "00042"; a string at or
    // past fixlen comes back unchanged.
    if (str.length() < fixlen) {
      for (int i = 0; i < (fixlen - str.length()); i++) {
        ret = ret + c;
      }
    }
    ret = ret + str;

    return ret;
  }

  /**
   * @Title removeUrlParam
   * @Description 去除URL中指定参数名的参数
   */
  public static String removeUrlParam(String url, String key) {
    // Null, blank or "null" URLs are returned as given.
    if (isNullOrEmpty(url)) {
      return url;
    }
    // Group 3 captures an & that follows the value; the key goes into the pattern as written and
    // is matched ignoring case.
    Matcher m = Pattern.compile("([\\?\\&])" + key + "=([^\\&]*)(\\&?)(\\&?)", Pattern.CASE_INSENSITIVE).matcher(url);
    if (m.find()) {
      StringBuffer sb = new StringBuffer();
      do {
        // 如果该参数紧跟在问号后，且其后包含与号，则保留问号、移除该与号
        String rep = m.group(3).equalsIgnoreCase("&") ? (m.group(1).equalsIgnoreCase("?") ? m.group(1) : m.group(3)) : "";
        // Removing x from "a?x=1&y=2" gives "a?y=2", from "a?y=2&x=1" gives "a?y=2", and from
        // "a?x=1" gives "a" with the ? dropped. quoteReplacement keeps the separator literal.
        m.appendReplacement(sb, Matcher.quoteReplacement(rep));
      } while (m.find());
      m.appendTail(sb);
      return sb.toString();
    }

    return url;
  }

  /**
   * @Title replaceCdnName
   * @Description 将URL的CDN替换为指定CDN
   */
  public static String replaceCdnName(String url,String cdnName) {
    String resultString = "";
    String pattern ="(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)";
    resultString = url.replaceAll(pattern,"$1"+cdnName+"$3");
    return resultString;
  }

  /**
   * @Title replaceDomain
   * @Description 将URL的域名替换为指定域名
   */
  public static String replaceDomain(String url,String oldDomain) {
    String resultString = "";
    String pattern ="(?i)(http://|https://)([^\\/]+)(.*)";
    // Replaces everything between the scheme and the first slash, port included, with the given
    // value; $1 and $3 keep the scheme and the path.
    resultString = url.replaceAll(pattern,"$1"+oldDomain+"$3");
    return resultString;
  }

  /**
   * @Title replaceFileExtension
   * @Description 替换文件后缀名，如：http://demo/demo1.mp4，指定替换为.mp5，则替换为http://demo/demo1.mp5
   */
  public static String replaceFileExtension(String url, String newExtension) {
    try {
      String result = url;
      int indexOfExtension = result.lastIndexOf(".");
      int indexOfSlashBackward = result.lastIndexOf("\\");
      int indexOfSlashForward = result.lastIndexOf("/");
      if ((indexOfExtension > indexOfSlashBackward) && (indexOfExtension > indexOfSlashForward)) {
        result = result.substring(0, indexOfExtension) + newExtension;
      }
      else {
        result = url + newExtension;
      }

      return result;
    } catch (Exception e) {
      // Any exception, such as the one a null url raises, returns the url as given.
      return url;
    }
  }

  /**
   * @Title replaceUrlParam
   * @Description 将URL中指定参数名称的值替换为指定新的值，如：http://demo/demo1.mp4?id=123&name=aaa，指定名称为name,新值为bbb，则替换为http://demo/demo1.mp4?id=123&name=bbb
   */
  public static String replaceUrlParam(String url, String key, String value) {
    // Null, blank or "null" URLs are returned as given.
    if (isNullOrEmpty(url)) {
      return url;
    }

    // 替换参数值
    Matcher m = Pattern.compile("([\\?\\&])" + key + "=([^\\&]*)(\\&?)", Pattern.CASE_INSENSITIVE).matcher(url);
    if (m.find()) {
      // For an existing parameter, the pair is rewritten keeping its leading ? or & and any & that
      // followed it.
      return m.replaceAll(m.group(1) + key + "=" + value + m.group(3));
    }
    else { //如果无该参数，则追加
      if (url.contains("?")) {
        return url + "&" + key + "=" + value;
      }
      else {
        return url + "?" + key + "=" + value;
      }
    }
  }

  /**
   * @Title stringToBytes
   * @Description 将字符串转换为字节数组
   */
  public static byte[] stringToBytes(String str) {
    byte[] byteArray = null;
    try {
      // Blank strings, whitespace-only ones included, give an empty array rather than their UTF-8
      // bytes.
      if (str == null || str.trim().equals("")) {
        return new byte[0];
      }
      byteArray = str.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    return byteArray;
  }

  /**
   * @Title stringToInt
   * @Description 将字符串转换为Int
   */
  public static int stringToInt(String str, int valueIfError) {
    int v = valueIfError;
    try {
      // Any failure, whether a null, blank, non-numeric or out-of-range string, leaves
      // valueIfError as the result.
      v = Integer.parseInt(str);
    } catch (Exception e) {
    }

    return v;
  }
}
