/*
 * Static helpers that split URLs into host, port, path and query parameters, and that rebuild URLs
 * from those parts. getHost and getPort cut the result of getDomain at its first colon.
 * domainIsEqual and getFullUrl take the host from getHostByPattern. setParam reads the existing
 * query through getParam before writing the merged query back. The private split wraps
 * StringTokenizer for getParam and getPath, and the private constructor prevents instances.
 */
package app.util2;

import cn.drarito.mobile.tv.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL处理工具类
 *
 */
public class UrlUtils {

    private UrlUtils(){}

    /**
     * @param str1 待分割字符串
     * @param str2 分割标志符
     * @return 分割后的字符串数组
     */
    private static String[] split(String str1, String str2) {
        // Each character of str2 is a separate delimiter and empty tokens are skipped, so "a&&b"
        // gives [a, b] and a string of only delimiters gives an empty array.
        StringTokenizer st = new StringTokenizer(str1, str2);
        String items[] = new String[st.countTokens()];
        int count = 0;
        while (st.hasMoreTokens()) {
            items[count] = st.nextToken();
            count++;
        }
        return items;
    }


    /**
     * 检测url是否有效
     * @param url 待检测url
     * @return true or false
     */
    public static boolean checkUrlValid(String url) {
        return url.matches(urlPattern);
    }

    private static String urlPattern = "^((https|http|ftp|rtsp|mms)?:\\/\\/)[^\\s]+";

    /**
     * 判断两URL的域名是否相同
     * @param url1 URL1
     * @param url2 URL2
     * @return 相同为true, 否则为false
     */
    public static boolean domainIsEqual(String url1, String url2) {
        String url1main = getHostByPattern(url1);
        String url2main = getHostByPattern(url2);
        if (StringUtils.isEmpty(url1main)
                || StringUtils.isEmpty(url2main)) {
            return false;
        }

        return url1main.equalsIgnoreCase(url2main);
    }

    /**
     * 将URL字串后面添加"/"
     * @param domainUrl domainUrl
     * @return String
     */
    public static String fullDomain(String domainUrl) {
        if (StringUtils.isEmpty(StringUtils.ignoreNull(domainUrl))) {
            return "";
        }

        StringBuilder sb = new StringBuilder(domainUrl);
        if (sb.indexOf("http://") != 0 && sb.indexOf("https://") != 0) {
            sb.insert(0, "http://");
        }

        if (sb.lastIndexOf("/") < sb.length() - 1) {
            sb.append("/");
        }

        return sb.toString();
    }

    /**
     * 从URI中解析出域名的主要部分，如：http://192.168.1.1:8080/WebContent/app/index.cms 则会解析出
     * 192.168.1.1:8080
     *
     * @param url http://192.168.1.1:8080/WebContent/app/index.cms
     * @return 192.168.1.1:8080
     */
    public static String getDomain(String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }

        url = url.toLowerCase();
        url = url.replace("http://", "").replace("https://", "");
        int i = url.indexOf("/");
        String main = "";
        if (i >= 0) {
            main = url.substring(0, i);
        } else {
            main = url;
        }

        return main;
    }

    /**
     * 从URI中解析出含联接协议和/的域名的主要部分，如：http://192.168.1.1:8080/WebContent/app/index.cms
     * 则会解析出 http://192.168.1.1:8080/
     *
     * @param url http://192.168.1.1:8080/WebContent/app/index.cms
     * @return http://192.168.1.1:8080/
     */
    public static String getFullDomain(String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }

        String sprotcol = "";
        String restUrl = "";
        if (url.startsWith("https://")) {
            sprotcol = "https://";
            restUrl = url.replace("https://", "");

        } else {
            sprotcol = "http://";
            restUrl = url.replace("http://", "");
        }

        int i = restUrl.indexOf("/");
        String main = "";
        if (i >= 0) {
            main = restUrl.substring(0, i + 1);
        } else {
            main = restUrl;
        }

        return sprotcol + main;
    }

    /**
     * 获得Url全路径
     * @param url  http://www.baidu.com/
     * @param path  /palm
     * @return http://www.baidu.com/palm
     */
    public static String getFullUrl(String url, String path) {
        String urlDomain = getHostByPattern(url);
        // Only a port written directly after the dotted host is carried over; the host is quoted
        // so its dots match literally.
        Matcher port = Pattern.compile(Pattern.quote(urlDomain) + "(:\\d+)").matcher(url);
        if (!urlDomain.isEmpty() && port.find()) {
            urlDomain += port.group(1);
        }
        String result = "";
        if (url.contains("http://")) {
            result = "http://" + urlDomain;
        } else if (url.contains("https://")) {
            result = "https://" + urlDomain;
        } else {
            result = "http://" + urlDomain;
        }

        return (result + path);
    }

    /**
     * 从URI中解析出域名的主机地址部分，如：http://192.168.1.1:8080/WebContent/app/index.cms
     * 则会解析出 192.168.1.1
     *
     * @param url http://192.168.1.1:8080/WebContent/app/index.cms
     * @return 192.168.1.1
     */
    public static String getHost(String url) {

        String domain = getDomain(url);
        if (domain == null) {
            return null;
        }

        int index = domain.indexOf(":");
        String main = "";
        if (index >= 0) {
            main = domain.substring(0, index);
        } else {
            main = domain;
        }

        return main;
    }

    /**
     * 通过正则表达式获得URL的域名
     * @param url  http://192.168.1.1/
     * @return 192.168.1.1
     */
    public static String getHostByPattern(String url) {
        String rs = "";
        if ((url == null) || (url.trim().equals("")))
            return rs;
        Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher m = p.matcher(url);
        if (m.find()) {
            rs = m.group();
        }
        return rs;
    }

    /**
     * 解析URL中的参数
     *
     * @param url url参数串
     * @return Map<String,String>
     */
    public static Map<String, String> getParam(String url) {
        if (url == null || StringUtils.isEmpty(url)) {
            return new HashMap<String, String>();
        }
        Map<String, String> paramap = new HashMap<String, String>();
        int s = url.indexOf('?');
        // A ? at index 0, or none at all, means there is no query, so the result is an empty map.
        if (s <= 0) {
            return new HashMap<String, String>();
        }

        String param = url.substring(s + 1);

        // Empty segments, as in "a&&b", are dropped by split.
        String go[] = split(param, "&");
        int num = 0;
        for (num = 0; num < go.length; num++) {
            // A pair splits at its first "=", so "a=b=c" keeps the value "b=c" and "a=" an empty
            // one; a bare "a" gets null. Values are not decoded, and a repeated key keeps its last value.
            String par[] = go[num].split("=", 2);
            String key = par[0];
            String varible = par.length == 2 ? par[1] : null;
            if (StringUtils.isEmpty(key)) {
                continue;
            }

            paramap.put(key, varible);
        }

        return paramap;
    }

    /**
     * 解析URL的路径
     * @param url  htt://192.168.1.1/
     * @return String
     */
    public static String getPath(String url) {
        String domain = url.replace("http://", "").replace("https://", "");
        if (domain.endsWith("/")) {
            @SuppressWarnings("unused")
            String temp = domain.substring(0, domain.length() - 2);
        }
        String go[] = split(domain, "/");
        String path = go[go.length - 1];
        // split treats both \ and ? as delimiters and drops empty tokens.
        String go2[] = split(path, "\\?");
        // A query must be present to give a result: "page.cms?id=1" yields "page.cms", while a
        // token without a ? yields null.
        if (go2.length == 2) {
            return go2[0];
        } else
            return null;
    }

    /**
     * 通过URL获得端口
     * @param url http://192.168.1.1:8080/
     * @param defaultValue  int
     * @return int
     */
    public static int getPort(String url, int defaultValue) {
        String host = getDomain(url);
        if (host == null) {
            return defaultValue;
        }

        int index = host.indexOf(":");
        if (index >= 0) {
            host = host.substring(index + 1, host.length());
        }

        if (host == null || host.trim().length() == 0) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(host.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 删除URL参数
     * @param url  url
     * @param key  key
     * @return URL
     */
    public static String removeUrlParam(String url, String key) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        // Group 3 holds an & that follows the value; matching ignores case, and the key goes into
        // the pattern as written.
        Matcher m = Pattern.compile("([\\?\\&])" + key + "=([^\\&]*)(\\&?)(\\&?)", Pattern.CASE_INSENSITIVE)
                .matcher(url);
        if (m.find()) {
            StringBuffer sb = new StringBuffer();
            do {
                String rep = "";
                // 如果该参数紧跟在问号后
                if (m.group(1).equalsIgnoreCase("?")) {
                    // 如果该参数后包含与号，则移除该与号
                    if (m.group(3).equalsIgnoreCase("&")) {
                        rep = m.group(1);
                    }
                } else {
                    // A parameter after & that is followed by another & keeps one &. Removing k
                    // from "a?x=1&k=2&y=3" gives "a?x=1&y=3", and from "a?x=1&k=2" gives "a?x=1".
                    if (m.group(3).equalsIgnoreCase("&")) {
                        rep = m.group(3);
                    }
                }
                // quoteReplacement keeps the chosen separator literal in appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            } while (m.find());
            m.appendTail(sb);
            return sb.toString();
        }

        return url;
    }

    /**
     * 设置URL中的参数
     * @param url  url
     * @param params 参数
     * @return String
     */
    public static String setParam(String url, Map<String, String> params) {
        try {
            // Unlike removeUrlParam, which hands an empty url back, an empty url here gives null.
            if (url == null || StringUtils.isEmpty(url)) {
                return null;
            }

            if (params == null || params.isEmpty()) {
                return url;
            }

            // Given params override same-named ones from the existing query, which getParam
            // returns without decoding.
            Map<String, String> urlParams = getParam(url);
            // 添加参数
            urlParams.putAll(params);

            StringBuffer buf = null;
            int index = url.indexOf('?');
            // Everything from the first ? onward is replaced by a query rebuilt from the merged
            // map.
            if (index >= 0) {
                buf = new StringBuffer(url.substring(0, index));
            } else {
                buf = new StringBuffer(url);
            }

            buf.append("?");
            // HashMap iteration decides the output order, so parameters need not come back in
            // their original order.
            Iterator<String> iter = urlParams.keySet().iterator();
            String key = null;
            String value = null;
            while (iter.hasNext()) {
                key = iter.next();
                value = urlParams.get(key);
                // Given params with empty values are dropped; the URL's own are kept, a bare flag
                // without "=". If none remain, the result ends with a bare "?".
                if (StringUtils.isEmpty(value) && params.containsKey(key)) {
                    continue;
                }

                buf.append(key);
                if (value != null) {
                    buf.append("=");
                    buf.append(value);
                }
                buf.append("&");
            }

            url = buf.toString().trim();

            // Drops the & written after the last pair.
            if (url.substring(url.length() - 1).equals("&")) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        } catch (Exception e) {
            // Any exception is printed and reported to the caller as null.
            e.printStackTrace();
        }
        return null;
    }

}
