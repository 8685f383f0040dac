/*
 * Wraps a CrystalPushMessage and parses its payload once, as UTF-8 JSON, into content and clientid
 * strings. getPayload and toString return the parsed content, while qos, retained, duplicate and
 * payload setters delegate to the wrapped message. So setPayload does not change what getPayload
 * returns.
 */
package app.push;

import android.util.Log;

import com.itv.android.cpush.core.CrystalPushMessage;

import org.json.JSONObject;

public class PushMessage {

    private CrystalPushMessage message = null;

    /**
     * clientid 为 "*" 表示广播消息
     */
    private String clientId = "";
    private String content = "";

    public PushMessage(CrystalPushMessage message) {
        this.message = message;
        // If the payload is not a JSON object, the exception is printed and both fields stay
        // empty. optString also yields an empty string for a missing key.
        try {
            String result = new String(message.getPayload(), "utf-8");

            JSONObject jsonObject = new JSONObject(result);
            content = jsonObject.optString("content");
            clientId = jsonObject.optString("clientid");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void validateQos(int qos) {
        CrystalPushMessage.validateQos(qos);
    }

    public boolean matchesClientId(String clientId) {
        // A message clientid of "*" matches any argument. Otherwise the ids must be equal: for
        // example, "abc" against "abc" is true, while an empty stored id against null is false.
        boolean broadCase = "*".equals(this.clientId) || this.clientId.equals(clientId);
        if (!broadCase) {
            try {
                Log.d("CrystalPush", "CrystalMessage clientdiff message.clientid=" + this.clientId + ",config.clientid=" + clientId);
            } catch (Exception e) {
                Log.d("CrystalPush", "clientid null");
                e.printStackTrace();
            }
        }
        return broadCase;

    }

    public void clearPayload() {
        message.clearPayload();
    }

    public byte[] getPayload() {
        // Returns the parsed content, encoded with the platform default charset, not the wrapped
        // message's raw payload.
        return content.getBytes();
    }

    public int getQos() {

        return message.getQos();
    }

    public boolean isDuplicate() {
        return message.isDuplicate();
    }

    public boolean isRetained() {

        return message.isRetained();
    }

    public void setPayload(byte[] payload) {

        message.setPayload(payload);
    }

    public void setQos(int qos) {

        message.setQos(qos);
    }

    public void setRetained(boolean retained) {

        message.setRetained(retained);
    }

    @Override
    public String toString() {
        return content;
    }


}
