/*
 * Turns push-to-talk speech into a channel switch. Holding the mic button starts a Baidu ASR
 * session and releasing it stops it; each final recognition result arrives in onEvent. There the
 * text has its first run of Chinese digits turned into a number and is normalized. It is then
 * matched against the channel list, first exactly and then by prefix; ChannelListManager delivers
 * that list through success. A match is pushed to the hosting RemoteControlActivity and a toast
 * reports the outcome, while recognition events are ignored as long as channelList is null.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.dialog.ChannelListManager;
import cn.drarito.mobile.tv.utils.StringUtils;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceFragment_2 extends Fragment implements EventListener, ChannelListManager.ChannelListCallback {
    private static final String LOG_TAG = "itvapp.recognize";
    private ImageView micButton;
    /**
     * Null until success delivers the list. onEvent checks it before anything else, and
     * getChannelId assumes it is set.
     */
    private List<VedioDetailInfo> channelList = null;

    private EventManager speechManager;
    private LinearLayout toastLayout;
    private TextView toastText;
    /**
     * A Handler built with no arguments binds to the looper of the thread constructing the
     * fragment, so the toast-hiding callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display name of the last channel getChannelId matched. toastSuccessMsg reads it, so the
     * matching call must come before the toast.
     */
    private String lastChannelName = "";
    /**
     * Parallel to digitValues: the character at index n has the value at index n. 十 maps to 10,
     * which convertChineseNumbers treats as the tens marker.
     */
    private final String[] chineseDigits = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private final int[] digitValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Scratch state shared across calls of convertChineseNumbers and cleared at the start of each
     * one. It never holds more than two values.
     */
    private final List<Integer> recognizedNumbers = new ArrayList<>();

    private void showToast(final String message) {
        toastText.setText(message);
        toastLayout.setVisibility(View.VISIBLE);
        // The layout is hidden again 2000 ms after this call.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastLayout.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }

    /**
     * Removes hyphens, underscores, spaces, and ASCII and full-width parentheses and commas, then
     * uppercases, so "CCTV-1 (hd)" becomes "CCTV1HD". Spoken text and channel names both pass
     * through it before they are compared.
     */
    private String normalizeName(String name) {
        return name.replace("-", "").replace("_", "").replace("(", "").replace(")", "")
                .replace("（", "").replace("）", "").replace(" ", "")
                .replace(",", "").replace("，", "").toUpperCase();
    }

    /**
     * Only the first run of Chinese digits is converted, and at most two digit characters are
     * taken; a digit before 十 is multiplied by it, otherwise the two are added together. For
     * example, "中央十三" gives "中央" + (10 + 3) = "中央13" and "二十" gives 20. Text after
     * that run, including any later digits, is appended unchanged. Input with no digit comes back
     * unchanged.
     */
    private String convertChineseNumbers(final String str) {
        // 将中文数字转阿拉伯数字
        boolean isAfterNumber = false;
        // Characters that follow the digit run; they are appended after the computed number.
        String textAfterNumber = "";
        // Characters before the first digit, followed later by the number and the trailing text.
        String result = "";
        boolean foundDigit = false;
        recognizedNumbers.clear();

        for (int i = 0; i < str.length(); i = i + 1) {
            int j = digitValueOf(str.substring(i, i + 1));
            // A digit is taken only while no non-digit has followed the run and fewer than two are
            // held. A third consecutive digit falls to the else branch and starts the trailing
            // text, so "二十三" yields 20 followed by "三".
            if (j != -1 && !isAfterNumber && recognizedNumbers.size() < 2) {
                recognizedNumbers.add(j);
                foundDigit = true;
            } else {
                // Until a digit is seen, characters stay in the prefix. With no digit at all, the
                // whole input ends up in result unchanged.
                if (foundDigit) {
                    textAfterNumber = textAfterNumber + str.substring(i, i + 1);
                    isAfterNumber = true;
                } else {
                    result = result + str.substring(i, i + 1);
                }
            }
        }
        int j;
        if (recognizedNumbers.size() == 2) {
            // A second value of 10 after a non-10 means tens: "三十" gives 3 * 10 = 30. Otherwise
            // the values add, so "十三" gives 10 + 3 = 13.
            if (recognizedNumbers.get(1) == 10 && recognizedNumbers.get(0) != 10) {
                j = recognizedNumbers.get(0) * 10;
            } else {
                j = recognizedNumbers.get(0) + recognizedNumbers.get(1);
            }
        } else if (recognizedNumbers.size() == 1) {
            j = recognizedNumbers.get(0);
        } else {
            j = -1;
        }
        // -1 means no digit was found, so result is left as the untouched input.
        if (j != -1) {
            result = result + j + textAfterNumber;
        }
        Logger.d("itvapp", "voiceframent strconvertnum=" + result);
        return result;
    }

    /**
     * 中文数字字符转对应的数值，不是中文数字时返回 -1
     */
    private int digitValueOf(String digit) {
        // Linear scan of the eleven-entry table. Only a one-character string can match, since
        // every entry is one character.
        for (int n = 0; n < chineseDigits.length; n = n + 1) {
            if (chineseDigits[n].equals(digit)) {
                Logger.d("itvapp", digit);
                return digitValues[n];
            }
        }
        return -1;
    }

    private boolean onMicTouch(View v, MotionEvent event) {
        Logger.d(LOG_TAG, "onTouch");
        // 麦克风权限检查
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1005);
            return true;
        }
        int action = event.getAction();
        // Returning true on ACTION_DOWN makes Android deliver the later ACTION_UP or ACTION_CANCEL
        // to this listener, and that event is what stops the session.
        if (action == MotionEvent.ACTION_DOWN) {
            Logger.d(LOG_TAG, "ACTION_DOWN");
            // Cancels any session still running so the new asr.start does not overlap it.
            speechManager.send("asr.cancel", "{}", null, 0, 0);
            // VAD Detect
            Map<String, Object> params = new LinkedHashMap<>();
            // Volume callbacks are turned off and the dnn voice-activity detector is selected. The
            // map becomes the JSON parameter string the engine takes.
            params.put("accept-audio-volume", false);
            params.put("vad", "dnn");
            final String json = new JSONObject(params).toString();

            speechManager.send("asr.start", json, null, 0, 0);
            micButton.setBackgroundResource(R.drawable.voice_bit_btn_pressed);
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            Logger.d(LOG_TAG, "ACTION_UP");
            speechManager.send("asr.stop", null, null, 0, 0);
            micButton.setBackgroundResource(R.drawable.voice_big_btn_normal);
        }
        return false;
    }

    @Override
    public void failure(Throwable throwable) {
        // The channel list failed to load, so any running session is cancelled. channelList stays
        // null and onEvent keeps ignoring results.
        speechManager.send("asr.cancel", "{}", null, 0, 0);
    }

    /**
     * matchMode == 1 compares the whole string for an exact match against the normalized name or the
     * channel number. matchMode == 2 tries ever shorter prefixes with contains(), down to one character,
     * and the first channel in list order wins. The caller must normalize str, and channelList
     * must be non-null. An empty str returns null. A match also sets lastChannelName.
     */
    public String getChannelId(String str, int matchMode) {
        // t counts characters dropped from the end. With str "CCTV13X", mode 2 tries "CCTV13X",
        // then "CCTV13", and so on down to "C".
        for (int t = 0; t < str.length(); ++t) {
            String prefix = str.substring(0, str.length() - t);
            for (int i = 0; i < channelList.size(); ++i) {
                String nameStr = normalizeName(channelList.get(i).getName());
                // normalizeName has already uppercased the name, so equalsIgnoreCase matters
                // mainly for the raw channel number.
                if (matchMode == 1 && (nameStr.equalsIgnoreCase(prefix) || channelList.get(i).getNumber().equalsIgnoreCase(prefix))) {
                    lastChannelName = channelList.get(i).getName();
                    return channelList.get(i).getId();
                }
                // The number is uppercased here because contains() is case-sensitive and str is
                // already uppercase.
                if (matchMode == 2 && (nameStr.contains(prefix) || channelList.get(i).getNumber().toUpperCase().contains(prefix))) {
                    lastChannelName = channelList.get(i).getName();
                    return channelList.get(i).getId();
                }
            }
            if (matchMode == 1) {
                break;
            }
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_voice, container, false);
        micButton = layout.findViewById(R.id.imageBtn);
        toastLayout = layout.findViewById(R.id.linearLayoutToast);
        toastText = layout.findViewById(R.id.textViewToast);
        // The engine is created and this fragment registered as its listener before the touch
        // listener is set, so every asr.start has a receiver for its events.
        speechManager = EventManagerFactory.create(getActivity(), "asr");
        speechManager.registerListener(this);

        micButton.setOnTouchListener((view, event) -> onMicTouch(view, event));
        // The list arrives through success or failure; until success runs, onEvent drops every
        // result.
        ChannelListManager.getInstance().load(this);
        return layout;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (channelList == null) {
            Logger.d(LOG_TAG, "allChannelList is null,cannot switch channel!");
            return;
        }
        Logger.d(LOG_TAG, "onEvent:" + params);
        if (!StringUtils.isEmpty(params)) {
            // Only asr.partial events with result_type final_result are acted on; intermediate
            // partial text is ignored.
            if (name.equals("asr.partial")) {
                String best = null;
                try {
                    JSONObject json = new JSONObject(params);
                    if ("final_result".equals(json.optString("result_type"))) {
                        Logger.d(LOG_TAG, json.toString() + ", allChannelList：" + channelList.size());
                        // For best_result "中央十三", conversion gives "中央13", and normalizing leaves
                        // "中央13" for matching.
                        best = json.optString("best_result");
                        String converted = convertChineseNumbers(best);
                        String id = getChannelId(normalizeName(converted), 1);
                        if (id == null) {
                            // Fuzzy prefix matching runs only when neither a name nor a number
                            // matched exactly.
                            id = getChannelId(normalizeName(converted), 2);
                        }
                        if (id != null) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                ((RemoteControlActivity) activity).push(5, id + ",,,0");
                                if (("" != id)) {
                                    toastSuccessMsg();
                                }
                            }
                            Logger.d(LOG_TAG, "id=" + id);
                        } else {
                            //找不到对应的节目
                            toastFailMsg(best);
                        }
                    }
                } catch (JSONException e) {
                    // If parsing fails before best is assigned, best is still null and the generic
                    // no-match message is shown.
                    e.printStackTrace();
                    //未找到
                    toastFailMsg(best);
                }
            } else if (name.equals("asr.finish")) {
                try {
                    JSONObject json = new JSONObject(params);
                    // optInt returns 0 when error is absent, so only a reported nonzero error
                    // shows the failure toast.
                    int error = json.optInt("error");
                    Logger.d(LOG_TAG, json.toString());
                    if (error != 0) {
                        //未找到
                        toastFailMsg(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        speechManager.send("asr.cancel", "{}", null, 0, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        speechManager.send("asr.cancel", "{}", null, 0, 0);
        // Unregistering after the cancel stops further events reaching this fragment once the
        // views its toasts write to are gone.
        speechManager.unregisterListener(this);
    }

    @Override
    public void success(List<VedioDetailInfo> channelList) {
        speechManager.send("asr.cancel", "{}", null, 0, 0);
        // Any session started before the list arrived is cancelled. From here on, onEvent can
        // match results against this list.
        this.channelList = channelList;
    }

    /**
     * A null or empty text shows the generic no-match message; otherwise the text is formatted
     * into push_not_find. Nothing is shown while the fragment is detached.
     */
    public void toastFailMsg(String msgStr) {
        Activity activity = getActivity();
        if (activity != null) {
            if (StringUtils.isEmpty(msgStr)) {
                showToast(activity.getResources().getString(R.string.push_no_content_matched));
            } else {
                showToast(String.format(activity.getResources().getString(R.string.push_not_find), msgStr));
            }
        }
    }

    /**
     * Reads lastChannelName, so it must follow the getChannelId call that found the match.
     */
    public void toastSuccessMsg() {
        Activity activity = getActivity();
        if (activity != null) {
            showToast(activity.getResources().getString(R.string.push_switched_to) + " " + lastChannelName);
        }
    }
}
