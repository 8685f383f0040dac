/*
 * Authenticates a set-top box against the server and derives its mcid. The caller sets the device
 * model and MAC address, then calls requestAuthenticate, which checks that VideoSdk has a root
 * domain before sending a ModelAuthenticateRequest. The ModelParams from the server choose how the
 * mcid is built: for mac logins it is McidPrefix plus the stored MAC, for serial logins it is
 * McidPrefix plus a slice of Build.SERIAL, and for the model MPV110 on serial login it is the
 * model name itself. The result, or any failure, goes back through AuthenticateCallback.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;
import android.util.Log;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 机顶盒登录
 */
public class MPStbLogin {

    /**
     * Receives the outcome of requestAuthenticate; on success mcid is never empty, isSetTime is
     * true only when the server sent IsSetTime 1, and title is the server's Title.
     */
    public interface AuthenticateCallback {

        void authenticateFailure(Throwable e);

        void onAuthenticateSuccess(String mcid, boolean isSetTime, String title);
    }

    private String mDeviceModel = null;// 设备型号

    private String mMacAddress = null;// mac地址

    /**
     * <pre>
     * mp
     *    设备型号校验
     *   The device model check
     * </pre>
     */
    private void deviceModelAuthenticate(final AuthenticateCallback authCallback) {
        // An empty model fails at once with no network call, since the model is the Model
        // parameter of the server check.
        if (!StringUtils.isEmpty(mDeviceModel)) {
            new ModelAuthenticateRequest(mDeviceModel, mMacAddress).request(new IRequest.RequestCallback() {

                @Override
                public void failure(IRequest request, Throwable e) {
                    authCallback.authenticateFailure(e);
                }

                @Override
                public void success(IRequest request) {
                    String mcid = null;
                    ModelAuthenticateRequest modelRequest = (ModelAuthenticateRequest) request;
                    ModelAuthenticateRequest.ModelParams params = modelRequest.getModelParams();
                    // getModelParams is only filled when the server reported no error, so a null
                    // here is routed through this callback's own failure method to the caller.
                    if (params == null) {
                        failure(modelRequest, new Exception("mp-->ModelParams Is Null!!!"));
                        return;
                    }
                    try {
                        String loginType = params.getLoginType();

                        // Model MPV110 on a serial login skips Build.SERIAL and uses the model
                        // string as the mcid; every other model takes a slice of the serial.
                        if (StringUtils.equals(loginType, "serial")) {
                            if ((StringUtils.equals(loginType, "serial"))) {
                                if ("MPV110".equalsIgnoreCase(MPStbLogin.this.mDeviceModel)) {
                                    Log.i("itvapp", "MPV110 mcid login");
                                    mcid = MPStbLogin.this.mDeviceModel;
                                } else {
                                    Log.i("itvapp", "deviceModelAuthenticate = serial login");
                                    mcid = MPStbLogin.this.serialLogin(params);
                                }
                            }
                        } else if (StringUtils.equals(loginType, "mac")) {
                            Log.i("itvapp", "mp-->get Mac Login");
                            mcid = macLogin(params);
                        } else {
                            Log.i("itvapp", "mp-->get Unknown Login");
                        }

                        // Catches an unknown login type as well as an empty result, so
                        // onAuthenticateSuccess only ever sees a non-empty mcid.
                        if (StringUtils.isEmpty(mcid)) {
                            failure(modelRequest, new Exception("Unknown Login Type!!!"));
                            return;
                        }
                        Log.i("itvapp", "mp-->login mcid is : " + mcid);

                        if (null != authCallback) {
                            authCallback.onAuthenticateSuccess(mcid, params.isSetTime(), params.getTitle());
                        }
                    } catch (Exception e) {
                        // Exceptions from serialLogin, such as a missing serial or a slice out of
                        // range, end up here and are reported as a failure.
                        e.printStackTrace();
                        authCallback.authenticateFailure(e);
                    }
                }
            });
        } else {
            authCallback.authenticateFailure(new Exception("mp-->Device Model Null!!!"));
        }
    }

    /**
     * Appends the MAC exactly as passed to setMacAddress; prefix "P" and MAC "aa:bb" give the mcid
     * "Paa:bb".
     */
    private String macLogin(ModelAuthenticateRequest.ModelParams params) throws Exception {
        String mcid;
        String str = this.mMacAddress;
        Log.i("itvapp", "mp-->McidSuffix is : " + str);
        mcid = params.getMcidPrefix() + str;
        return mcid;
    }

    /**
     * Takes a slice of Build.SERIAL and prefixes it. A negative begin becomes 0, and a negative or
     * too-large length is clamped to the rest of the string: serial "ABC123XYZ" with begin 3 and
     * length 4 gives "123X", and with length -1 it gives "123XYZ". A begin past the end of the
     * serial makes substring throw.
     */
    private String serialLogin(ModelAuthenticateRequest.ModelParams params) throws Exception {
        String mcid;
        String serial = Build.SERIAL;
        int begin = params.getBegin();
        int length = params.getLength();
        if ((StringUtils.isEmpty(serial)) || (StringUtils.equals(serial, "unknown"))) {
            throw new Exception("Android OS Build Serial Is Null!!!");
        }
        // 处理开始位置
        if (begin < 0) {
            begin = 0;
        }
        // 处理长度
        if ((length < 0) || (length > serial.length() - begin)) {
            length = serial.length() - begin;
        }
        String str = serial.substring(begin, length + begin);

        Log.i("itvapp", "mp-->McidSuffix is : " + str);
        mcid = params.getMcidPrefix() + str;
        return mcid;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * Throws NullPointerException when VideoSdk has no root domain, because
     * ModelAuthenticateRequest takes its domain from there; otherwise the outcome is delivered to
     * callback.
     */
    public void requestAuthenticate(AuthenticateCallback callback) {
        if (StringUtils.isEmpty(VideoSdk.getRootDomain())) {
            throw new NullPointerException("Root Domain Is Null");
        }
        deviceModelAuthenticate(callback);
    }

    public void setDeviceModel(String mDeviceModel) {
        this.mDeviceModel = mDeviceModel;
    }

    public void setMacAddress(String mMacAddress) {
        this.mMacAddress = mMacAddress;
    }

}
