/*
 * Turns the server's Config reply into string entries of the shared ctx map, and reads its own
 * request inputs from that same map. On the request side, parameters come from the EPG domain,
 * user token, node id and check key already stored in ctx. On the reply side, onSuccess checks
 * ResultCode, LoginResp and ParaList in that order and writes the LoginResp values, then the
 * ParaList values. It then updates LocalCache, the Clock and ItvContext.smartServices, and reports
 * success only at the very end. Each failure path calls the callback's failure and returns, so ctx
 * may already be partly rewritten when a failure arrives after the LoginResp stage.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.SmartService;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import time.Clock;

import java.util.HashMap;
import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;

/**
 * Fetches the EPG Config response and copies its LoginResp and ParaList fields into the shared ctx
 * map under "cn.drarito.api.config..." keys. Numeric fields are stored as decimal strings.
 */
public class EpgConfigRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * The map passed in by the caller. This class both reads its own inputs from it and overwrites
     * its entries, so the same instance must reach whatever code later reads the config keys.
     */
    private HashMap<String, String> ctx;

    public EpgConfigRetrofitRequest(HashMap<String,String> ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onSuccess(JSONObject json) {
        // fastjson's getIntValue yields 0 when ResultCode is absent, so a reply without it counts
        // as success. Any other code, for example 5, is reported as an IllegalAccessException
        // whose message is "5".
        int resultCode = json.getIntValue("ResultCode");
        if (resultCode != 0) {
            getCallback().failure(this, new IllegalAccessException(
                    String.valueOf(resultCode)));
            return;
        }
        final JSONObject objLoginResp = json.getJSONObject("LoginResp");
        // Both early returns so far happen before any write, so ctx keeps all its previous values.
        if (objLoginResp == null) {
            getCallback().failure(this, new IllegalAccessException("LoginResp is null"));
            return;
        }

        // These LoginResp strings go through ignoreNull instead of being stored raw. Keys filled
        // later with a bare getString instead store null when the field is missing, since HashMap
        // accepts null values.
        ctx.put("cn.drarito.api.config.parm.ROOT_VOD_ID", StringUtils.ignoreNull(objLoginResp.getString("VODCatalogID")));
        ctx.put("cn.drarito.api.config.parm.ROOT_LIVE_ID", StringUtils.ignoreNull(objLoginResp.getString("LiveCatalogID")));
        ctx.put("cn.drarito.api.config.parm.LOVE_CHANNEL_ID", StringUtils.ignoreNull(objLoginResp.getString("LoveChannel")));
        ctx.put("cn.drarito.api.config.parm.HOT_CATALOG_ID", StringUtils.ignoreNull(objLoginResp.getString("HotCatalogID")));
        ctx.put("cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID", StringUtils.ignoreNull(objLoginResp.getString("HomeCatalogID")));
        ctx.put("cn.drarito.api.config.parm.SERVICE_PHONE", StringUtils.ignoreNull(objLoginResp.getString("ServicePhone")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_CHANNEL", StringUtils.ignoreNull(objLoginResp.getString("StartupChannel")));
        ctx.put("cn.drarito.api.config.parm.STARTUP_SWITCH", StringUtils.ignoreNull(objLoginResp.getString("StartupSwitch")));
        ctx.put("cn.drarito.api.config.parm.CDN_MODEL", StringUtils.ignoreNull(objLoginResp.getString("CDNMode")));
        ctx.put("cn.drarito.api.config.parm.CDN_TEST_PERIOD", StringUtils.ignoreNull(objLoginResp.getString("CDNPeriod")));
        ctx.put("cn.drarito.api.config.parm.CDN_SAMPLE_URL", StringUtils.ignoreNull(objLoginResp.getString("CDNSamplePath")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS", StringUtils.ignoreNull(objLoginResp.getString("PackageCountdownDays")));
        ctx.put("cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION", StringUtils.ignoreNull(objLoginResp.getString("PackageTipsCondition")));
        ctx.put("cn.drarito.api.config.parm.LICENSE_URL",StringUtils.ignoreNull(objLoginResp.getString("LicenseUrl")));
        // Each toInt call carries its own per-key default (2, 10 and 0 here), and String.valueOf
        // turns the int result back into text for the map.
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_DURATION", String.valueOf(StringUtils.toInt(objLoginResp.getString("FingerprintDuration"),2)));
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT_INTERVAL", String.valueOf(StringUtils.toInt(objLoginResp.getString("FingerprintInterval"),10)));
        ctx.put("cn.drarito.api.config.parm.FINGERPRINT", String.valueOf(StringUtils.toInt(objLoginResp.getString("FingerPrint"), 0)));
        ctx.put("cn.drarito.api.config.parm.COMMUNITY_DESKTOP", StringUtils.ignoreNull(objLoginResp.getString("CommunityDesktop")));
        ctx.put("cn.drarito.api.config.parm.KEY_SERVICES", StringUtils.ignoreNull(objLoginResp.getString("KeyServices")));
        ctx.put("cn.drarito.api.config.parm.LAUNCHER_RESIDENCE_TIME", StringUtils.ignoreNull(objLoginResp.getString("LauncherResidenceTime")));
        ctx.put("cn.drarito.api.config.parm.SKIN_TYPE", StringUtils.ignoreNull(objLoginResp.getString("SkinType")));
        // Logo, SelfDomain and RegisterUrl are written only when non-empty, so an empty or absent
        // value leaves any earlier entry under their keys in place instead of blanking it.
        String logo = StringUtils.ignoreNull(objLoginResp.getString("Logo"));
        if (!StringUtils.isEmpty(logo)) {
            ctx.put("cn.drarito.api.config.parm.LOGO_URL", logo);
        }
        String selfDomain = StringUtils.ignoreNull(objLoginResp.getString("SelfDomain"));
        if (!StringUtils.isEmpty(selfDomain)) {
            ctx.put("cn.drarito.api.config.domain.SELF", selfDomain);
        }
        String registerUrl = StringUtils.ignoreNull(objLoginResp.getString("RegisterUrl"));
        if (!StringUtils.isEmpty(registerUrl)) {
            ctx.put("cn.drarito.api.config.domain.REGISTER", registerUrl);
        }
        // Order and SmartCommunityUrl skip ignoreNull, so a missing field replaces any old entry
        // with null.
        ctx.put("cn.drarito.api.config.domain.ORDER", objLoginResp.getString("Order"));
        ctx.put("cn.drarito.api.config.domain.SMART_COMMUNITY_URL", objLoginResp.getString("SmartCommunityUrl"));

        ctx.put("cn.drarito.api.config.parm.MULTICAST_OVERTIME", String.valueOf(StringUtils.toInt(objLoginResp.getString("MulticastLengthOfOvertime"), 3000)));
        ctx.put("cn.drarito.api.config.parm.MULTICAST_LOSS_RATE", String.valueOf(StringUtils.toInt(objLoginResp.getString("MulticastLossRate"), 1)));
        ctx.put("cn.drarito.api.config.parm.MQTT_HOST_URL", objLoginResp.getString("MQTT_HOST_URL"));
        ctx.put("cn.drarito.api.config.parm.MQTT_USERNAME", objLoginResp.getString("MQTT_USERNAME"));
        ctx.put("cn.drarito.api.config.parm.MQTT_PWD", objLoginResp.getString("MQTT_PWD"));
        ctx.put("cn.drarito.api.config.parm.MQTT_SUBJECT", objLoginResp.getString("MQTT_SUBJECT"));
        // getIntValue gives 0 for a missing VODLevel, so the key then holds "0" rather than null;
        // the same holds for every getIntValue key below.
        ctx.put("cn.drarito.api.config.parm.VOD_LEVEL", String.valueOf(objLoginResp.getIntValue("VODLevel")));
        ctx.put("cn.drarito.api.config.parm.SYS_TIME", String.valueOf(
                StringUtils.toInt(objLoginResp.getString("Systime"), 30)));
        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME", String.valueOf(
                StringUtils.toInt(objLoginResp.getString("RemoteControlByUserName"), 0)));
        ctx.put("cn.drarito.api.config.parm.RATYPE", String.valueOf(
                StringUtils.toInt(objLoginResp.getString("RaType"), 0))); //RaType

        // LocalCache is written only when getInstance returns an instance. The same HttpTimeout
        // string also goes into ctx just below, unconditionally.
        if(LocalCache.getInstance() != null){
            Log.i("itvapp", "local cache put http time out " + objLoginResp.getString("HttpTimeout"));
            LocalCache.getInstance().put("cn.drarito.api.config.parm.HTTP_TIME_OUT", objLoginResp.getString("HttpTimeout"));
        }

        ctx.put("cn.drarito.api.config.parm.HTTP_TIME_OUT", objLoginResp.getString("HttpTimeout"));//数连接超时

        ctx.put("cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME", objLoginResp.getString("OfflineAvailableTime"));//离线数据失效时间

        ctx.put("cn.drarito.api.config.parm.OFFLINE_PLAY_AVAILABLE_TIME", objLoginResp.getString("OfflinePlayAvailableTime"));//离线数据播放失效时间

        ctx.put("cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED", objLoginResp.getString("LoginRandomMaxSeed"));//登录最大随机种子时间

        ctx.put("cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT", String.valueOf(objLoginResp.getIntValue("ScheduleBeforeDaysCount")));//查询节目单，天数设置（之前）

        ctx.put("cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT", String.valueOf(objLoginResp.getIntValue("ScheduleAfterDaysCount")));//查询节目单，天数设置（之后）

        ctx.put("cn.drarito.api.config.parm.WE_SHARE_LOGO", objLoginResp.getString("WeShare_Logo"));//微信分享的logo

        ctx.put("cn.drarito.api.config.parm.WE_SHARE_TITLE", objLoginResp.getString("WeShare_Title"));//微信分享的title

        ctx.put("cn.drarito.api.config.parm.WE_SHARE_DESC", objLoginResp.getString("WeShare_Desc"));//微信分享的内容

        ctx.put("cn.drarito.api.config.parm.WE_SHARE_URL", objLoginResp.getString("WeShare_Url"));//微信分享的URL

        ctx.put("cn.drarito.api.config.parm.SINGLE_PIONT_ORDER", objLoginResp.getString("SinglePiontOrder"));

        ctx.put("cn.drarito.api.config.parm.NETWORD_CHANGE_TIPS", objLoginResp.getString("NetworkChangeTips"));

        ctx.put("cn.drarito.api.config.parm.ACCOUNT_CHANGE_TIPS", objLoginResp.getString("AccountChangeTips"));

        ctx.put("cn.drarito.api.config.parm.MULTI_AUTO_HLS", String.valueOf(objLoginResp.getIntValue("MultiAutoHls")));

        //单点订购的url
        ctx.put("cn.drarito.api.config.parm.SINGLE_ORDER_URL", objLoginResp.getString("SingleOrderUrl"));

        //产品包订购的url
        ctx.put("cn.drarito.api.config.parm.PACKAGE_ORDER_URL", objLoginResp.getString("PackageOrderUrl"));

        ctx.put("cn.drarito.api.config.domain.ACCOUNT_URL", objLoginResp.getString("AccountUrl"));//账号服务器

        // A missing, zero or negative MenuFloatSurvivalTime becomes 8; for example 0 is stored as
        // "8", while 15 stays "15".
        int menuFloatSurvivalTime = objLoginResp.getIntValue("MenuFloatSurvivalTime");//首页浮层悬浮时间
        menuFloatSurvivalTime = menuFloatSurvivalTime <= 0 ? 8 : menuFloatSurvivalTime; //默认为8
        ctx.put("cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME", String.valueOf(menuFloatSurvivalTime));

        ctx.put("cn.drarito.api.config.parm.ORD_ADDR_OPEN_TYPE", String.valueOf(objLoginResp.getIntValue("OrdAddrOpenType")));//ordAddrOpenType

        ctx.put("cn.drarito.api.config.parm.SCAN_BARCODE_IS_SHOW", String.valueOf(objLoginResp.getIntValue("ScanBarcodeIsShow")));//ScanBarcodeIsShow

        ctx.put("cn.drarito.api.config.parm.PUBLIC_DOMAIN", objLoginResp.getString("PublicDomain"));//publicDomain

        ctx.put("cn.drarito.api.config.domain.COMMUNITY", objLoginResp.getString("CommunityUrl"));//communityUrl

        ctx.put("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", objLoginResp.getString("RemoteControlForMqtt"));// 通知类型是否需要用MQTT方式

        ctx.put("cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD", objLoginResp.getString("ChangePassword") );//是否显示修改密码

        ctx.put("cn.drarito.api.config.parm.VOD_ENTRY", objLoginResp.getString("VodEntry") );//首页显示的视频入口

        // From here some keys use the "param" prefix instead of "parm", so readers must look them
        // up with exactly this spelling.
        ctx.put("cn.drarito.api.config.param.HOME_URL", objLoginResp.getString("HomeUrl") ); //首页接口地址

        // Same rule as the menu float time: a value of 0 or below is replaced by 2 * 60 * 60 =
        // 7200, so a missing field stores "7200".
        int qrValidTime = objLoginResp.getIntValue("QRValidTime");
        qrValidTime = qrValidTime <= 0 ? (2 * 60 * 60) : qrValidTime;
        ctx.put("cn.drarito.api.config.param.QR_VALID_TIME", String.valueOf(qrValidTime) ); //二维码有效时间

        ctx.put("cn.drarito.api.config.param.SEARCH_URL", objLoginResp.getString("SearchUrl"));//检索地址

        ctx.put("cn.drarito.api.config.param.LOGIN_URL", objLoginResp.getString("LoginUrl"));//登录地址

        ctx.put("cn.drarito.api.config.param.WAP_URL", objLoginResp.getString("WapUrl"));//更多选项的地址

        ctx.put("cn.drarito.api.config.param.HELP_URL", objLoginResp.getString("HelpUrl"));//使用帮助的地址

        ctx.put("cn.drarito.api.config.param.MORE_OPTIONS", objLoginResp.getString("MoreOptions"));//视频详情的更多选项

        ctx.put("cn.drarito.api.config.param.HEADER_SIZE", String.valueOf(objLoginResp.getIntValue("HeaderSize")));//http接口头部的大小

        // Without ParaList the login fails before the ParaList keys, MQTT_REPEAT_FLAG, the offline
        // switch, clock correction and the smart-service list are touched.
        JSONObject objParaList = objLoginResp.getJSONObject("ParaList");
        // Reaching this failure leaves every LoginResp key above already written to ctx; nothing
        // is rolled back.
        if (objParaList == null) {
            getCallback().failure(this, new IllegalAccessException("ParaList is null"));
            return;
        }
        // From here the ParaList values go through toInt with their own defaults, for example 24 *
        // 60 * 60 = 86400 for ContentListCache and 8 * 60 * 60 = 28800 for ScheduleCache.
        ctx.put("cn.drarito.api.config.parm.NOTIPSBUFFER", String.valueOf(
                StringUtils.toInt(objParaList.getString("NoTipsBuffer"), 2)));
        ctx.put("cn.drarito.api.config.parm.CONTENTLISTCACHE", String.valueOf(
                StringUtils.toInt(objParaList.getString("ContentListCache"), 24 * 60 * 60)));
        ctx.put("cn.drarito.api.config.parm.SCHEDULECACHE", String.valueOf(
                StringUtils.toInt(objParaList.getString("ScheduleCache"), 8 * 60 * 60)));
        ctx.put("cn.drarito.api.config.parm.CHANNELDELAY", String.valueOf(
                StringUtils.toInt(objParaList.getString("ChannelDelay"), 120)));
        ctx.put("cn.drarito.api.config.parm.ZOMBIESTARTTIME",
                StringUtils.ignoreNull(objParaList.getString("ZombieStartTime")));
        ctx.put("cn.drarito.api.config.parm.ZOMBIEENDTIME",
                StringUtils.ignoreNull(objParaList.getString("ZombieEndTime")));
        ctx.put("cn.drarito.api.config.parm.CONTINUOUSPLAYTIME", String.valueOf(
                StringUtils.toInt(objParaList.getString("ContinuousPlayTime"), 72000)));
        ctx.put("cn.drarito.api.config.parm.COUNTDOWNTIME", String.valueOf(
                StringUtils.toInt(objParaList.getString("CountdownTime"), 30)));
        ctx.put("cn.drarito.api.config.parm.STARTPLAYBUFFER", String.valueOf(
                StringUtils.toInt(objParaList.getString("StartPlayBuffer"), 400)));
        ctx.put("cn.drarito.api.config.parm.AFTERPLAYINGBUFFER", String.valueOf(
                StringUtils.toInt(objParaList.getString("AfterPlayingBuffer"), 1024)));
        ctx.put("cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL", String.valueOf(
                StringUtils.toInt(objParaList.getString("HeartInterval"), 1800)));

        ctx.put("cn.drarito.api.config.parm.LOGIN_HEARTINTERVAL", String.valueOf(
                StringUtils.toInt(objParaList.getString("LoginHeartInterval"), 300)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL", String.valueOf(
                StringUtils.toInt(objParaList.getString("PlayTalkInterval"), 1800)));
        ctx.put("cn.drarito.api.config.parm.MAXDOWNLOADSPEED", String.valueOf(
                StringUtils.toInt(objParaList.getString("MaxSpeed"), 3000)));
        ctx.put("cn.drarito.api.config.parm.HEARTINTERVAL_30", String.valueOf(
                StringUtils.toInt(objParaList.getString("NewHeartInterval"), 1800)));
        ctx.put("cn.drarito.api.config.parm.PLAYTALKINTERVAL_30", String.valueOf(
                StringUtils.toInt(objParaList.getString("NewPlayTalkInterval"), 1800)));
        // Unlike the toInt keys above, this key and the next use getIntValue, so a missing field
        // is stored as "0" rather than a chosen default. The MQTT repeat flag that follows is read
        // from LoginResp, not ParaList, and clamped at zero, so -3 is stored as "0".
        ctx.put("cn.drarito.api.config.parm.NO_OPERATION_TIME", String.valueOf(objParaList.getIntValue("NoOperationTime")));
        ctx.put("cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER", String.valueOf(objParaList.getIntValue("MulStartPlayBuffer")));
        //MQTT重复检查标记，不小于0
        ctx.put("cn.drarito.api.config.param.MQTT_REPEAT_FLAG", String.valueOf(Math.max(objLoginResp.getIntValue("CheckMqttRepeat"), 0)));

        // Any non-zero offlineflag turns the static LocalCache offline switch on (for example 2
        // gives true), while the raw integer is also kept in ctx under OFFLINE_FLAG.
        int offlineswitch = StringUtils.toInt(objParaList.getString("offlineflag"), 0);
        Log.i("itvapp", "local cache set offline switch" + (offlineswitch != 0));
        LocalCache.setOfflineSwitch(offlineswitch != 0);

        ctx.put("cn.drarito.api.config.parm.OFFLINE_FLAG", String.valueOf(offlineswitch));
        ctx.put("cn.drarito.api.config.parm.OFFLINE_TIMES", String.valueOf(StringUtils.toInt(objParaList.getString("offlinetimes"), 0)));

        // Only a positive ServerTime reaches Clock.correction; a missing field reads as 0 and
        // leaves the clock alone.
        int serverTime = objParaList.getIntValue("ServerTime");
        if (serverTime > 0)
            Clock.correction(serverTime);

        //初始化其他服务数据
        ItvContext.smartServices.clear();
        // The static list was cleared just before this, so an absent or malformed SmartService
        // field leaves it empty rather than holding entries from an earlier call. The field is
        // read as text and parsed again, so it may arrive either as a JSON array or as a string
        // holding one.
        try {
            JSONArray smartServices = JSON.parseArray(objLoginResp.getString("SmartService"));
            if (smartServices != null) {
                for (int i = 0; i < smartServices.size(); i++) {
                    SmartService service = new SmartService();
                    // Each element is cast to JSONObject. A non-object element throws, the catch
                    // below swallows the exception, and the entries added before that element stay
                    // in the list.
                    service.setImageUrl(((JSONObject) smartServices.get(i)).getString("ImageUrl"));
                    service.setServiceName(((JSONObject) smartServices.get(i)).getString("ServiceName"));
                    service.setServiceUrl(((JSONObject) smartServices.get(i)).getString("ServiceUrl"));
                    service.setIsLogin(((JSONObject) smartServices.get(i)).getString("IsLogin"));
                    service.setIsBrowse(((JSONObject) smartServices.get(i)).getString("IsBrowse"));
                    ItvContext.smartServices.add(service);
                }
            }
        } catch (Exception e) {
            // Smart-service errors are only printed; the request still reports success below.
            e.printStackTrace();
        }

        // Success is reported only after every ctx write, the offline switch and any clock
        // correction are done.
        getCallback().success(this);
    }

    @Override
    public String setDomain() {
        // The EPG domain must already be in ctx when the request is built; this class never writes
        // that key itself.
        return ctx.get("cn.drarito.api.config.domain.EPG");
    }

    @Override
    public String setPath() {
        return "Config";
    }

    @Override
    public Map<String, String> setParm() {
        // The base parameters are extended, not replaced. "u" always gets a value, "ANONYMOUS"
        // when no token is stored, while "oid" and "checkkey" are added only when their ctx
        // entries are non-empty.
        Map<String, String> parms = super.setParm();
        String userToken = ctx.get("cn.drarito.api.config.auth.USER_TOKEN");
        parms.put("u", StringUtils.isEmpty(userToken) ? "ANONYMOUS" : userToken);
        String nodeId = ctx.get("cn.drarito.api.config.parm.NODE_ID");
        if (!StringUtils.isEmpty(nodeId))
            parms.put("oid", nodeId);
        String checkKey = ctx.get("cn.drarito.api.config.auth.CHECK_KEY");
        if (!StringUtils.isEmpty(checkKey))
            parms.put("checkkey", checkKey);

        return parms;
    }
}
