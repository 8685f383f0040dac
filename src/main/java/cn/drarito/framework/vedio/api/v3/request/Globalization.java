/*
 * Looks up a display text for a code from a JSON table cached in a file in the app's private files
 * directory. One shared instance, created lazily by getInstance, keeps the file text in memory
 * after the first successful read. obtaionCode parses that text on each call and searches the
 * entries listed under the current SDK language. writeGlobalization2Cache stores new content in
 * the same file, and readGlobalizationFromCache loads it back.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.Context;
import android.util.Log;

import cn.drarito.framework.vedio.VideoSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.drarito.mobile.tv.utils.StringUtils;

public class Globalization {
    private static final String FILE_NAME = "globalization.txt";
    /**
     * Raw file text, loaded on the first lookup. It stays null while the file cannot be read, so
     * each lookup retries the read until one succeeds. Writing the file does not refresh it, so
     * this instance keeps using the text it read first.
     */
    private String globalizationTemp;
    /**
     * Marked volatile so that the double-checked creation in getInstance hands other threads a
     * fully built object.
     */
    private volatile static Globalization instance;
    private Globalization() {}

    public static Globalization getInstance(){
        if (instance == null) {
            synchronized (Globalization.class) {
                if (instance == null) {
                    instance = new Globalization();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the language from VideoSdk, so callers pass only the code.
     */
    public String obtaionCode(Context context, String displayCode) {
        return this.obtaionCode(context, displayCode, VideoSdk.getLanguage());
    }

    /**
     * Expects a GlobalCode object mapping each language to entries with a Values array and a Desc.
     * It returns the Desc of the first entry with a matching value, or null when nothing matches,
     * the content is missing or parsing fails.
     */
    private String obtaionCode(Context context, String displayCode, String language){
        try {
            Log.i("itvapp", "Globalization getCode displayCode=" + displayCode + ",lg=" + language);
            if (globalizationTemp == null) {
                globalizationTemp = readGlobalizationFromCache(context);
            }
            if (!StringUtils.isEmpty(globalizationTemp)) {
                JSONObject json = new JSONObject(globalizationTemp);
                // optInt gives 0 when ResultCode is absent, so content without that key is still
                // searched.
                if (json.optInt("ResultCode") == 0) {
                    JSONObject globalCode = json.optJSONObject("GlobalCode");
                    JSONArray descs = globalCode != null ? globalCode.optJSONArray(language) : null;//根据语言获取注释内容
                    if (descs != null && descs.length() > 0) {
                        int descSize = descs.length();
                        for (int i = 0; i < descSize; i++) {
                            JSONObject descItem = (JSONObject) descs.get(i);
                            JSONArray valuesArray = descItem.optJSONArray("Values");//码值数组
                            for (int j = 0; j < valuesArray.length(); j++) {
                                String value = valuesArray.getString(j);//码值
                                String desc = descItem.optString("Desc");
                                // A value with a dash is an inclusive range. With "100-199",
                                // displayCode "150" returns this Desc, while "200" moves on to the
                                // next value. Here displayCode must parse as an integer; otherwise
                                // the NumberFormatException ends the whole search with null.
                                if (value.contains("-")) {
                                    String[] split = value.split("-");
                                    int rangeStart = Integer.parseInt(split[0]);
                                    int rangeEnd = Integer.parseInt(split[1]);
                                    int code = Integer.parseInt(displayCode);
                                    if (code >= rangeStart && code <= rangeEnd) {
                                        return desc;
                                    }
                                } else if (value.equals(displayCode)) {
                                    Log.i("itvapp", "Globalization getDesc displayCode=" + displayCode + ",Desc=" + desc);
                                    return desc;
                                }

                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends "\n" after every line, so non-empty content always ends with a newline. Returns null
     * when the file is missing or reading fails.
     */
    public String readGlobalizationFromCache(Context context) {
        StringBuilder content = new StringBuilder();
        FileInputStream is = null;
        BufferedReader reader;
        try {
            // Same path as writeGlobalization2Cache, which makes the two methods a round trip.
            File file = new File(context.getFilesDir().getPath() + File.separator + FILE_NAME);
            is = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
                content.append("\n");
            }
            reader.close();

            return content.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void writeGlobalization2Cache(Context context, String content) {
        FileOutputStream os = null;
        try {
            File file = new File(context.getFilesDir().getPath() + File.separator + FILE_NAME);
            // Passing false truncates the file, so it holds only the latest content.
            os = new FileOutputStream(file, false);
            os.write(content.getBytes("utf-8"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
