/*
 * Lets the user switch channels by speaking, using the platform speech recognizer. When
 * SmartManager reports a connection, a tap on the mic button checks the microphone permission and
 * starts a RecognizerIntent through the host activity, in a language chosen from VideoSdk's
 * setting. Because the intent is started on the activity, its result goes to that activity.
 * switchChannel is the public entry that takes text, normalizes it, and matches it against the
 * channel list delivered to success, first exactly and then by prefix. It then tells SmartManager
 * to play the match and shows a toast.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import data.Constants;
import app.dialog.ChannelListManager;
import app.dialog.SmartManager;
import app.dialog.MediaQueryHelper;
import handler.SafeHandler;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import java.util.List;

public class VoiceThFragment extends Fragment implements ChannelListManager.ChannelListCallback {
    private LinearLayout toastLayout;
    private TextView toastText;
    /**
     * Recognizer language code, set by loadLanguage to "zh", "th" or "en".
     */
    private String language = null;
    /**
     * Null until success delivers it; until then switchChannel returns without matching.
     */
    private List<VedioDetailInfo> channelList = null;
    private String lastChannelName = "";

    private final String logTag = "itvapp.recognize";
    private final SafeHandler uiHandler = new SafeHandler();

    private void showToast(final String message) {
        toastText.setText(message);
        toastLayout.setVisibility(View.VISIBLE);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastLayout.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }

    private String normalizeName(String name) {
        return name.replace("-", "").replace("_", "").replace("(", "").replace(")", "")
                .replace("（", "").replace("）", "").replace(" ", "")
                .replace(",", "").replace("，", "").toUpperCase();
    }

    /**
     * Static entry point that only forwards to launchSpeechIntent on the given instance.
     */
    public static void startRecognition(VoiceThFragment voiceFragment) {
        voiceFragment.launchSpeechIntent();
    }

    private void launchSpeechIntent() {
        // 麦克风权限检查
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 1005);
            return;
        }
        try {
            // onCreateView normally sets language already; this reloads it only if it is still
            // empty.
            if (TextUtils.isEmpty(language)) {
                loadLanguage();
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Start Speech");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            // Started on the activity, so the result goes to the activity's onActivityResult with
            // the VOICE_RECOGNITION request code, not to this fragment.
            getActivity().startActivityForResult(intent, Constants.VoiceResultRetcode.VOICE_RECOGNITION);
        } catch (Exception e) {
            Log.d("itvapp", "voice error");
            Toast.makeText(getActivity(), "Please install Google Voice Search", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * matchMode == 1 is an exact match on the whole string only. matchMode == 2 is a contains() match on ever
     * shorter prefixes. The first channel in list order wins, and lastChannelName is set. Requires
     * a non-null channelList.
     */
    public String getChannelId(String str, int matchMode) {
        // t drops trailing characters: in mode 2, "CCTV5PLUS" tries "CCTV5PLUS", then "CCTV5PLU",
        // and so on down to one character.
        for (int t = 0; t < str.length(); ++t) {
            String prefix = str.substring(0, str.length() - t);
            Log.d("itvapp", "result string prefix=" + prefix);

            for (int i = 0; i < channelList.size(); ++i) {
                String nameStr = normalizeName(channelList.get(i).getName());
                if (matchMode == 1 && (nameStr.equalsIgnoreCase(prefix) || channelList.get(i).getNumber().equalsIgnoreCase(prefix))) {
                    lastChannelName = channelList.get(i).getName();
                    return channelList.get(i).getId();
                }
                // The number is uppercased because contains() is case-sensitive and str is already
                // uppercase.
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

    /**
     * equalsIgnoreCase is false for a null argument, so a null or unrecognized setting falls back
     * to "en".
     */
    public void loadLanguage() {
        String systemLanguage = VideoSdk.getLanguage();
        if ("chinese".equalsIgnoreCase(systemLanguage)) {
            language = "zh";
        } else if ("thailand".equalsIgnoreCase(systemLanguage)) {
            language = "th";
        } else {
            language = "en";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_voice, container, false);
        layout.findViewById(R.id.imageBtn).setOnClickListener(clickListener);
        toastLayout = layout.findViewById(R.id.linearLayoutToast);
        toastText = layout.findViewById(R.id.textViewToast);

        loadLanguage();
        ChannelListManager.getInstance().load(this);

        return layout;
    }

    /**
     * Nothing is done on failure. channelList stays null, so switchChannel keeps returning early.
     */
    @Override
    public void failure(Throwable throwable) {
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imageBtn) {
                // Recognition starts only while SmartManager reports a connection.
                if (!SmartManager.getInstance().isConnect()) {
                    MediaQueryHelper.isConnect(getActivity());
                } else {
                    startRecognition(VoiceThFragment.this);
                }
            }
        }
    };

    @Override
    public void success(List<VedioDetailInfo> channelList) {
        // Replaces any earlier list; switchChannel always uses the list delivered last.
        this.channelList = channelList;
    }

    public void switchChannel(String str) {
        if (channelList == null) {
            Log.i(logTag, "allChannelList is null,cannot switChannel");
            return;
        }
        // Normalized like the channel names, because normalizeName uppercases names and contains() is case-sensitive.
        // Exact matching runs before fuzzy matching.
        String id = getChannelId(normalizeName(str), 1);
        if (id == null) id = getChannelId(normalizeName(str), 2);
        if (id != null) {
            SmartManager.getInstance().play(id, "", "", "0");
            // lastChannelName was set by the getChannelId call that succeeded, so the toast names
            // the matched channel.
            Activity activity = getActivity();
            if (activity != null) {
                showToast(activity.getResources().getString(R.string.push_switched_to) + " " + lastChannelName);
            }
            Log.d("itvapp", "voice switch channel id=" + id);
        } else {
            // No exact or fuzzy match was found, so the generic no-content message is shown
            // without the spoken text.
            Activity activity = getActivity();
            if (activity != null) {
                showToast(activity.getResources().getString(R.string.push_no_content_matched));
            }
        }
    }
}
