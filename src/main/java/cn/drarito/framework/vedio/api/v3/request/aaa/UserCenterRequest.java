/*
 * Calls the user-center endpoint at the root domain and copies the reply into the caller's context
 * map. setParm encrypts the data string into the token parameter, records the encoded parameters
 * under STBSELF_DATA, and picks the action from the anonymous flag. onSuccess rejects a non-zero
 * ErrorCode by failing with the code string as the message, which StbLogin then parses. Otherwise
 * it writes domains, parameters and account fields into the shared map and reports success.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;
import crypto.TripleDesCodec;

public class UserCenterRequest extends AbsAaaRequest {

    /**
     * The caller's own map: every put below is visible to StbLogin without any copying.
     */
    private Map<String, String> ctx = null;
    private String data = null;
    private String systemVersion = null;
    private boolean isAnonymous;

    public UserCenterRequest(Map<String, String> ctx, String data, String systemVersion, boolean isAnonymous) {
        this.ctx = ctx;
        this.data = data;
        this.systemVersion = systemVersion;
        this.isAnonymous = isAnonymous;
    }

    @Override
    public void onSuccess(JSONObject object) {
        JSONObject errorInfo = object.getJSONObject("ErrorInfo");
        // A missing ErrorInfo, or a code of 0, counts as success. An anonymous request that gets
        // 2039 also goes on to parse the reply.
        if (errorInfo != null && errorInfo.getIntValue("ErrorCode") != 0) {
            String errorCode = errorInfo.getString("ErrorCode");
            if (!isAnonymous || !"2039".equals(errorCode)) {
                // The message is the raw code, for example "2039", so the caller can turn it into
                // a number.
                getCallback().failure(this, new IllegalAccessException(errorCode));
                return;
            }
        }
        // These three sections are dereferenced without null checks below, so a reply missing any
        // of them throws here.
        JSONObject serverList = object.getJSONObject("ServerList");
        JSONObject paraList = object.getJSONObject("ParaList");
        JSONObject userAccount = object.getJSONObject("UserAccount");
        // Service domains go through fullDomain, while the NTP, upgrade and NTP backup values are
        // stored as returned.
        ctx.put("cn.drarito.api.config.domain.AAA", UrlUtils.fullDomain(serverList.getString("AAADomain")));
        ctx.put("cn.drarito.api.config.domain.EPG", UrlUtils.fullDomain(serverList.getString("EpgDomain")));
        ctx.put("cn.drarito.api.config.domain.ADM", UrlUtils.fullDomain(serverList.getString("AdmDomain")));
        ctx.put("cn.drarito.api.config.domain.APPSTORE", UrlUtils.fullDomain(serverList.getString("AppStoreDomain")));
        ctx.put("cn.drarito.api.config.domain.NEWAPPSTORE", UrlUtils.fullDomain(serverList.getString("NewAppStoreDomain")));
        ctx.put("cn.drarito.api.config.domain.REPORT", UrlUtils.fullDomain(serverList.getString("LogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.REPORT_30", UrlUtils.fullDomain(serverList.getString("NewLogReportDomain")));
        ctx.put("cn.drarito.api.config.domain.SELF", UrlUtils.fullDomain(serverList.getString("SelfDomain")));
        ctx.put("cn.drarito.api.config.domain.REGISTER", UrlUtils.fullDomain(serverList.getString("RegisterUrl")));
        ctx.put("cn.drarito.api.config.domain.LAUNCHER", UrlUtils.fullDomain(serverList.getString("LauncherUrl")));
        ctx.put("cn.drarito.api.config.domain.NTP", serverList.getString("NtpDomain"));
        ctx.put("cn.drarito.api.config.domain.UPGRADE", serverList.getString("UpdateUrl"));
        ctx.put("cn.drarito.api.config.domain.NTPBACKUP", serverList.getString("NTPDomainBackup"));
        ctx.put("cn.drarito.api.config.parm.TIMEZONE", StringUtils.ignoreNull(paraList.getString("Timezone")));
        ctx.put("cn.drarito.api.config.parm.TIMEZONE_ID", StringUtils.ignoreNull(paraList.getString("TimezoneId")));
        ctx.put("cn.drarito.api.config.parm.NODE_ID", StringUtils.ignoreNull(paraList.getString("NodeId")));
        ctx.put("cn.drarito.api.config.parm.LOGO_URL", StringUtils.ignoreNull(serverList.getString("NodeLogo")));
        ctx.put("cn.drarito.api.config.parm.CLIENT_IP", StringUtils.ignoreNull(object.getString("ClientIp")));
        ctx.put("cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL", StringUtils.ignoreNull(userAccount.getString("OpenMobileRemoteControl")));
        // StbLogin later reads this TimeSpan value as the token key passed to AuthenticateRequest.
        ctx.put("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY", StringUtils.ignoreNull(paraList.getString("TimeSpan")));
        ctx.put("cn.drarito.api.config.auth.CHECK_KEY", StringUtils.ignoreNull(object.getString("CheckKey")));
        ctx.put("cn.drarito.api.config.auth.USER_LEVEL", StringUtils.ignoreNull(userAccount.getString("UserLevel")));
        ctx.put("cn.drarito.api.config.auth.USER_TYPE", StringUtils.ignoreNull(userAccount.getString("UserType")));
        ctx.put("cn.drarito.api.config.auth.CITY_ID", StringUtils.ignoreNull(userAccount.getString("CityId")));
        // Stored as "true" only when the value is "true" in any case; a null or any other text
        // becomes "false".
        ctx.put("cn.drarito.api.config.auth.OPEN_BUFFERREPORT", String.valueOf(Boolean.parseBoolean(userAccount.getString("OpenBufferReport"))));
        // With no user id already present, the server's id is adopted, and the decrypted Pwd is
        // stored only if no password is held yet. A different existing id is replaced by the
        // server's, and an equal one stays unchanged.
        if (StringUtils.isEmpty(ctx.get("cn.drarito.api.config.auth.USER_ID"))) {
            String pwd = userAccount.getString("Pwd");
            if (!StringUtils.isEmpty(pwd) && StringUtils.isEmpty(ctx.get("cn.drarito.api.config.auth.USER_PWD"))) {
                ctx.put("cn.drarito.api.config.auth.USER_PWD", StringUtils.noNull(TripleDesCodec.decodeECB(AESCoder.create_AAA_Login_KEY(), pwd)));
            }
            if (!StringUtils.isEmpty(userAccount.getString("UserId")))
                ctx.put("cn.drarito.api.config.auth.USER_ID", StringUtils.ignoreNull(userAccount.getString("UserId")));
        } else if (!StringUtils.noNull(ctx.get("cn.drarito.api.config.auth.USER_ID")).equals(userAccount.getString("UserId"))) {
            ctx.put("cn.drarito.api.config.auth.USER_ID", StringUtils.ignoreNull(userAccount.getString("UserId")));
        }
        ctx.put("cn.drarito.api.config.auth.TRUE_NAME", StringUtils.ignoreNull(userAccount.getString("TrueName")));
        ctx.put("cn.drarito.api.config.auth.NICK_NAME", StringUtils.ignoreNull(userAccount.getString("NickName")));
        getCallback().success(this);
    }

    @Override
    public String setDomain() {
        return VideoSdk.getRootDomain();
    }

    @Override
    public Map<String, String> setParm() {
        // The token is the data string encrypted with TripleDES in ECB mode under the AAA login
        // key.
        Map<String, String> map = super.setParm();
        // 加密
        map.put("token", StringUtils.noNull(TripleDesCodec.encodeECB(AESCoder.create_AAA_Login_KEY(), data)));
        map.put("version", systemVersion);
        map.put("AppVersion", VideoSdk.getVersionName());
        // Recorded before Action is added, so the stored string leaves Action out; the leading "?"
        // from encodeUrl is removed.
        ctx.put("cn.drarito.api.config.auth.STBSELF_DATA", encodeUrl("", map).replace("?", ""));
        if (isAnonymous)
            map.put("Action", "GetAAAServerByAnonymous");
        else
            map.put("Action", "GetAAAServer");
        return map;
    }

    @Override
    public String setPath() {
        return "HUserCenterController.ashx";
    }
}
