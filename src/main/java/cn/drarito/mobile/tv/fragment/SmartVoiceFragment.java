/*
 * Hosts a push-to-talk button for speech recognition through the Baidu speech SDK. onCreateView
 * wires the button's touch listener, then creates an "asr" EventManager and registers this
 * fragment as its listener, and onDestroyView unregisters it. Each touch first checks the
 * microphone permission and asks for it if it is missing. A press with permission granted cancels
 * any recognition still running.
 */
package cn.drarito.mobile.tv.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;
import cn.drarito.mobile.tv.R;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.dialog.ChannelListManager;

public class SmartVoiceFragment extends Fragment implements View.OnClickListener, ChannelListManager.ChannelListCallback, EventListener {

    private final Handler handler = new Handler();
    private static final String TAG = "itvapp:recognize";

    private Button voiceButton;
    private EventManager eventManager;
    /**
     * Static accessor used from the anonymous touch listener; it returns null until onCreateView
     * has created the manager.
     */
    public static EventManager getEventManager(SmartVoiceFragment fragment) {
        return fragment.eventManager;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.smart_voice_fragment, container, false);
        voiceButton = layout.findViewById(R.id.smart_voice_btn);
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                Log.d(TAG, "onTouch");
                // Checked on every touch event, not once: without RECORD_AUDIO the request is made
                // again and the event is consumed by returning true. 1005 is the request code the
                // permission result will carry.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            1005);
                    return true; // 没有获取 权限
                }
                // 录音权限前置条件满足后再放行对应的事件
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "ACTION_DOWN");
                    // Sends asr.cancel with empty JSON and no audio data, so any recognition still
                    // running stops before a new press.
                    getEventManager(SmartVoiceFragment.this).send("asr.cancel", "{}", null, 0, 0);
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("accept-audio-volume", false);
                }
                // Returning false lets the button's normal touch handling continue once permission
                // is granted.
                return false;
            }
        });



        // The touch listener reads this field only when the button is touched, which happens after
        // this method has returned and set it.
        eventManager = EventManagerFactory.create(getActivity(), "asr");
        eventManager.registerListener(this); //  调用 EventListener 中 onEvent方法

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view that was torn down before the manager was created.
        if (eventManager != null) {
            eventManager.unregisterListener(this);
        }
    }


    private void resetVoice() {
    }



    @Override
    public void success(List<VedioDetailInfo> infos) {

    }

    @Override
    public void failure(Throwable ex) {

    }

    /**
     * SDK events arrive here, but the body is empty, so no event is acted on.
     */
    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {

    }
}
