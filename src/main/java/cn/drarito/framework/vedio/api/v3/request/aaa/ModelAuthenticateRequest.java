/*
 * Asks the ModelAuthenticate.ashx endpoint on the root domain how a device of the given model
 * should log in, sending the model and MAC as the Model and mac parameters. A reply without an
 * ErrorInfo error is copied into a ModelParams instance, which MPStbLogin reads through
 * getModelParams to build the mcid. An ErrorInfo with a non-zero ErrorCode is reported as a
 * failure instead.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class ModelAuthenticateRequest extends AbsAaaRequest {

    /**
     * Holds the server's login instructions: the login type, the mcid prefix, and for serial
     * logins the begin and length of the serial slice. MPStbLogin treats negative values as start
     * at 0 and take the rest.
     */
    public class ModelParams {

        private int begin = -1;// 开始位置

        private int length = -1;// 长度

        private String loginType = null;// 登陆型号 mac/serial

        private String mcidPrefix = null;// mcid前缀

        private boolean mqttEnable = false;

        private boolean isSetTime = false;

        private String title = null;

        public ModelParams() {
            super();
        }

        public int getBegin() {
            return begin;
        }

        public int getLength() {
            return length;
        }

        public String getLoginType() {
            return loginType;
        }

        public String getMcidPrefix() {
            return mcidPrefix;
        }

        public String getTitle() {
            return title;
        }

        public boolean isMqttEnable() {
            return mqttEnable;
        }

        public boolean isSetTime() {
            return isSetTime;
        }

        public void setBegin(int begin) {
            this.begin = begin;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public void setLoginType(String loginType) {
            this.loginType = loginType;
        }

        public void setMcidPrefix(String mcidPrefix) {
            this.mcidPrefix = mcidPrefix;
        }

        public void setMqttEnable(boolean mqttEnable) {
            this.mqttEnable = mqttEnable;
        }

        public void setSetTime(boolean isSetTime) {
            this.isSetTime = isSetTime;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }

    /**
     * Null until onSuccess has parsed an error-free reply.
     */
    private ModelParams mModelParams = null;

    private String mDeviceModel = null;// 设备型号

    private String mMacAddress = null;// mac地址

    public ModelAuthenticateRequest(String deviceModel, String macAddress) {
        super();
        mDeviceModel = deviceModel;
        mMacAddress = macAddress;
    }

    public ModelParams getModelParams() {
        return mModelParams;
    }

    @Override
    public void onSuccess(JSONObject content) {
        JSONObject errorCode = content.getJSONObject("ErrorInfo");
        // A missing ErrorInfo counts as success. A non-zero ErrorCode becomes an
        // IllegalAccessException whose message is that code, and mModelParams stays unset.
        if ((null != errorCode) && (errorCode.getIntValue("ErrorCode") != 0)) {
            this.getCallback().failure(this, new IllegalAccessException(errorCode.getString("ErrorCode")));
        } else {
            mModelParams = new ModelParams();
            // getIntValue yields 0 for a missing key, so a reply without Begin or Length stores 0,
            // not the -1 default; a Length of 0 gives an empty serial slice.
            mModelParams.setBegin(content.getIntValue("Begin"));
            mModelParams.setLength(content.getIntValue("Length"));
            mModelParams.setLoginType(content.getString("LoginType"));
            mModelParams.setMcidPrefix(content.getString("McidPrefix"));
            mModelParams.setMqttEnable(content.getBooleanValue("MqttEnable"));
            // Only the integer 1 turns IsSetTime on; any other value, or none, leaves it off.
            mModelParams.setSetTime((content.getIntValue("IsSetTime") == 1));
            mModelParams.setTitle(content.getString("Title"));
            this.getCallback().success(this);
        }
    }

    @Override
    public String setDomain() {
        return VideoSdk.getRootDomain();
    }

    @Override
    public Map<String, String> setParm() {
        // Adds to the base parameters rather than replacing them; the MAC is null if the caller
        // gave none.
        Map<String, String> parms = super.setParm();
        parms.put("Model", this.mDeviceModel);
        parms.put("mac", this.mMacAddress);
        return parms;
    }

    @Override
    public String setPath() {
        return "ModelAuthenticate.ashx";
    }

}
