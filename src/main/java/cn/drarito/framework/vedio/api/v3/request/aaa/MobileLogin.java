/*
 * Supplies the mobile-box variant of StbLogin. It holds the user's credentials, builds a system
 * version string from device properties, and builds a '$'-separated user-center string, which also
 * stores the credentials in the inherited mCtx.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.vedio.VideoSdk;

import app.system.DeviceModel;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * 移动盒子认证
 */
public class MobileLogin extends StbLogin {

    private String username = null;

    private String password = null;

    private String ip = null;

    public MobileLogin() {
        super();
    }

    /**
     * An empty username becomes the literal ANONYMOUS, which isAnonymous tests for, and an empty
     * password becomes an empty string.
     */
    public MobileLogin(String username, String password) {
        super();

        if (StringUtils.isEmpty(username)) {
            this.username = "ANONYMOUS";
        } else {
            this.username = username;
        }

        if (StringUtils.isEmpty(password)) {
            this.password = "";
        } else {
            this.password = password;
        }

    }

    /**
     * Applies the same defaults as the two-argument constructor and also stores oldToken in the
     * field inherited from StbLogin.
     */
    public MobileLogin(String username, String password, String oldToken) {
        super();

        if (StringUtils.isEmpty(username)) {
            this.username = "ANONYMOUS";
        } else {
            this.username = username;
        }

        if (StringUtils.isEmpty(password)) {
            this.password = "";
        } else {
            this.password = password;
        }

        this.oldToken = oldToken;
    }

    @Override
    public String getSystemVersion() {
        // With no propname the result is MODEL_PRODUCT(RELEASE)@BRAND, so model X1, product p,
        // release 9 and brand b give "X1_p(9)@b"; with propname "foo" the result is "foo(9)@b".
        String propname = DeviceModel.getPropname();
        if (StringUtils.isEmpty(propname)) {
            return new StringBuilder(Build.MODEL).append("_").append(Build.PRODUCT).append("(")
                    .append(Build.VERSION.RELEASE).append(")@").append(Build.BRAND).toString();
        }
        return new StringBuilder(propname).append("(").append(Build.VERSION.RELEASE).append(")@").append(Build.BRAND).toString();
    }

    @Override
    public String getUserCenterData() {
        mCtx.put("cn.drarito.api.config.auth.USER_ID", username);
        mCtx.put("cn.drarito.api.config.auth.USER_PWD", password);

        StringBuilder sb = new StringBuilder();
        // Math.random() is below 1, so the leading number lies between 0 and 99999998. The fields
        // after it are the IP, the username, VideoSdk.getPt(), and then the literals 00 and CTC,
        // all joined by '$'.
        sb.append((int) (Math.random() * 99999999));
        sb.append("$");
        // The IP is looked up once and kept in the field, so later calls reuse the first address.
        if (StringUtils.isEmpty(ip)) {
            ip = NetUtil.getIp();
        }
        sb.append(ip);
        sb.append("$");
        sb.append(username);
        sb.append("$");
        sb.append(VideoSdk.getPt());
        sb.append("$");
        sb.append("00");
        sb.append("$");
        sb.append("CTC");

        return sb.toString();
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean isAnonymous() {
        return (StringUtils.equals(username, "ANONYMOUS"));
    }

}
