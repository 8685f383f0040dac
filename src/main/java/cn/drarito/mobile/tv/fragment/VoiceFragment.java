/*
 * Push-to-talk voice input for the remote control: pressing the button starts the speech
 * recognizer's "asr" event manager, and releasing it stops it. Recognizer events come back through
 * onEvent, which pushes each final text to the hosting RemoteControlActivity as type 6. The view
 * is inflated in onCreateView, and onActivityCreated then finds the button and creates and
 * registers the event manager, so it depends on that order. onStop cancels any session in
 * progress, and onDestroyView unregisters the listener. The hosting activity must be a
 * RemoteControlActivity, because every push casts to it.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.RemoteControlActivity;
import cn.drarito.mobile.tv.utils.PushType;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.drarito.mobile.tv.utils.StringUtils;

import app.dialog.SmartManager;

/**
 * 语音fragment
 */
public class  VoiceFragment extends Fragment implements EventListener, View.OnClickListener {

    private static final String TAG = "itvapp.recognize";
    private final boolean enabled = true;
    private Button voiceButton;

    private View rootView;

    /**
     * Created per activity in onActivityCreated; every start, stop and cancel goes through its
     * send method.
     */
    private EventManager eventManager;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        voiceButton = rootView.findViewById(R.id.smart_voice_btn);
        eventManager = EventManagerFactory.create(getActivity(), "asr");
        // This fragment receives recognizer callbacks in onEvent until onDestroyView unregisters
        // it.
        eventManager.registerListener(this); //  EventListener 中 onEvent方法


        voiceButton.setOnTouchListener((view, event) -> onVoiceTouch(view, event));
    }

    /**
     * 处理语音识别
     */
    private boolean onVoiceTouch(View v, MotionEvent event) {
        Logger.d(TAG, "onTouch");
        // Without the recording permission, a press only requests it, with request code 1005, and
        // consumes the event; the user has to press again after granting it.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            //申请录音权限
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO}, 1005);

        } else {
            int left[] = new int[2];
            v.getLocationOnScreen(left);

            // Stops a scrolling parent from intercepting the gesture, so MOVE and UP events keep
            // reaching the button and the session gets stopped.
            v.getParent().requestDisallowInterceptTouchEvent(true);

            // Width and height of the button, used with its on-screen origin to tell whether the
            // finger is still over it.
            float maxX = v.getRight() - v.getLeft();

            float maxY = v.getBottom() - v.getTop();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    float mTouchStartX = v.getX();
                    float mTouchStartY = v.getY();
                    Logger.d(TAG, "ACTION_DOWN");

                    if (android.os.Build.VERSION.SDK_INT > 15) {
                        // Shows the speaking state, tells the TV that voice input has begun,
                        // cancels any earlier session, and then starts a new one.
                        voiceButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.remote_speaking));
                    } else {
                        voiceButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.remote_speaking));
                    }
                    ((RemoteControlActivity) getActivity()).push(6, "voice_begin");
                    // 取消上一次请求
                    eventManager.send("asr.cancel", "{}", null, 0, 0);

                    // 发送开始事件
                    Map<String, Object> params = new LinkedHashMap<String, Object>();
                    params.put("accept-audio-volume", false);
                    params.put("vad", "dnn");

                    String json = new JSONObject(params).toString();
                    // The start parameters disable volume callbacks and choose the "dnn"
                    // voice-activity mode.
                    eventManager.send("asr.start", json, null, 0, 0);
                    break;

                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    float y = event.getRawY();
                    // With the button at (100,500) and 200x80, a raw point counts as inside only
                    // for 100<x<300 and 500<y<580. Outside that area, only the background reverts,
                    // and recognition keeps running.
                    if (!(x > left[0] && x < left[0] + maxX && y > left[1] && y < left[1] + maxY)) {
                        voiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                    }

                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    voiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Logger.d(TAG, "ACTION_UP");
                    // Both release and cancel stop the session, so the recognizer gets a stop even
                    // when the gesture is taken away.
                    eventManager.send("asr.stop", null, null, 0, 0);
                    voiceButton.setBackgroundResource(R.drawable.remote_please_speak);
                    break;
                default:
                    break;
            }

            // Returning true on every path claims the whole gesture, so later MOVE and UP events
            // arrive.
            return true;
        }

        return true;
    }

    @Override
    public void onClick(View view) {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.smart_voice_fragment, container, false);

        return rootView;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        Logger.d(TAG, "onEvent:" + params);
        String bestText = null;
        // Events without parameters carry nothing to parse and are ignored.
        if (StringUtils.isEmpty(params)) {
            return;
        }

        if (name.equals("asr.partial")) {
            try {
                JSONObject obj = new JSONObject(params);
                String resultType = obj.optString("result_type");
                // Only partial events marked as final results are forwarded; interim text is
                // dropped, as is all text while SmartManager's push type is NONE.
                if ("final_result".equals(resultType)) {
                    bestText = obj.optString("best_result");
                    if (SmartManager.getInstance().getPushType() == PushType.NONE) {
                        return;
                    }
                    ((RemoteControlActivity) getActivity()).push(6, bestText);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Only the JSONObject constructor can throw here, so bestText is still null when
                // it is passed on.
                toastFailMsg(bestText);
            }
        } else if (name.equals("asr.finish")) {
            try {
                JSONObject obj = new JSONObject(params);
                int error = obj.optInt("error");
                Log.d(TAG, obj.toString());
                // A non-zero error code in the finish event pushes a null text through
                // toastFailMsg.
                if (error != 0) {
                    toastFailMsg(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any session still in progress when the fragment stops, for example if the button
        // is still held.
        eventManager.send("asr.cancel", "{}", null, 0, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers the case where the view is destroyed before onActivityCreated
        // created the manager.
        if (eventManager != null) {
            eventManager.unregisterListener(this);
        }
    }

    /**
     * Pushes the given text, which may be null, to the remote activity with the same type 6 as
     * recognized speech.
     */
    public void toastFailMsg(String bestText) {
        ((RemoteControlActivity) getActivity()).push(6, bestText);
    }

}
