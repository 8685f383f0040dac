/*
 * Stand-in for the Baidu speech SDK's factory (the SDK and its recognition engine are not
 * available here). The "asr" manager it returns keeps the SDK's command/event flow on the main
 * thread: asr.start reports asr.ready, asr.stop reports asr.finish, asr.cancel reports
 * asr.cancel. With no engine nothing is recognised, so asr.finish carries a non-zero error and
 * no asr.partial result is ever sent, unless a text was handed in with setRecognised: then asr.stop
 * reports it as the final asr.partial result and asr.finish carries no error.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {
    /** Error code reported in asr.finish: no recognition engine is present. */
    public static final int ERROR_NO_ENGINE = 9;

    /** The text the next recognitions report (null: nothing is recognised). */
    private static volatile String recognised;

    private EventManagerFactory() {
    }

    public static void setRecognised(String text) {
        recognised = text;
    }

    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name)) {
            throw new IllegalArgumentException("unknown event manager: " + name);
        }
        return new AsrManager();
    }

    private static class AsrManager implements EventManager {
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean started;

        @Override
        public void registerListener(EventListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            if ("asr.start".equals(name)) {
                started = true;
                post("asr.ready", "{}");
            } else if ("asr.stop".equals(name)) {
                if (started) {
                    started = false;
                    String text = recognised;
                    if (text != null) {
                        post("asr.partial", "{\"result_type\":\"final_result\",\"best_result\":" + JSONObject.quote(text) + "}");
                        post("asr.finish", "{\"error\":0}");
                        return;
                    }
                    post("asr.finish", "{\"error\":" + ERROR_NO_ENGINE
                            + ",\"desc\":\"no speech recognition engine\"}");
                }
            } else if ("asr.cancel".equals(name)) {
                if (started) {
                    started = false;
                    post("asr.cancel", "{}");
                }
            }
        }

        private void post(final String event, final String params) {
            handler.post(() -> {
                for (EventListener listener : listeners) {
                    listener.onEvent(event, params, null, 0, 0);
                }
            });
        }
    }
}
