/*
 * Asks the Play endpoint where to stream a content item, trailer or channel item. The ids, trailer
 * flag and pk come from the constructor. On success it resolves a main and a spare domain plus a
 * path, taken either from dedicated fields or by splitting PlayURI, along with DRM flags and time
 * limits. It fails unless it ends with a domain and path or an external URI. On failure code holds
 * the server ResultCode or the HTTP status, and getCode exposes it.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.base.device.NetUtil;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.exception.ItvException;

import com.alibaba.fastjson.JSONObject;

import cz.msebera.android.httpclient.client.HttpResponseException;

import java.util.Map;

import cn.drarito.mobile.tv.utils.StringUtils;
import app.util2.UrlUtils;

public class PlayRetrofitRequest extends AbsEpgRetrofitRequest {
    private String clientIp;
    private String id, sid, codid;
    private boolean isTrailer;
    private int pk;
    private String mainDomain = null;
    private String sencondDomain = null;
    private String url = null;
    private String outsiteURI = null;
    private String aspect;
    private boolean hlsDrm = false;
    private boolean multDrm = false;
    /**
     * 播放限时
     */
    private long playTimeOut = 0;
    /**
     * 版权期截止
     */
    private long copyrightEnd = 0;

    public PlayRetrofitRequest(String id, String sid, boolean isTrailer, String codid, int pk) {
        this.id = id;
        this.sid = sid;
        this.isTrailer = isTrailer;
        this.codid = codid;
        this.pk = pk;
    }

    public String getAspect() {
        return aspect;
    }

    public int getCode() {
        return code;
    }

    public long getCopyrightEnd() {
        return copyrightEnd;
    }

    public String getId() {
        return id;
    }

    public String getMainDomain() {
        return mainDomain;
    }

    public String getOutsiteURI() {
        return outsiteURI;
    }

    public long getPlayTimeOut() {
        return playTimeOut;
    }

    public String getSencondDomain() {
        return sencondDomain;
    }

    public String getSid() {
        return sid;
    }

    public String getUrl() {
        return url;
    }

    public boolean isHlsDrm() {
        return hlsDrm;
    }

    public boolean isMultDrm() {
        return multDrm;
    }

    @Override
    public void onFailure(Throwable e, String msg) {
        // The url is cleared so a failed request never exposes a play path from earlier.
        url = null;
        // Only an HTTP status replaces code; for any other throwable the current code, which may
        // still be the last ResultCode, is wrapped as error 651.
        if (e instanceof HttpResponseException) {
            HttpResponseException ae = (HttpResponseException) e;
            code = ae.getStatusCode();
        }
        super.onFailure(ItvException.createException(651, getErrorHeader(), code));
    }

    @Override
    public void onSuccess(JSONObject o) {
        // The ResultCode is kept in code on every reply, so getCode reports the server's own
        // result after a server-side failure.
        code = o.getIntValue("ResultCode");
        if (code == 0) {
            mainDomain = StringUtils.ignoreNull(o.getString("MainDomain"));

            mainDomain = UrlUtils.fullDomain(mainDomain);

            sencondDomain = StringUtils.ignoreNull(o.getString("SpareDomain"));
            sencondDomain = UrlUtils.fullDomain(sencondDomain);

            url = StringUtils.ignoreNull(o.getString("Path"));
            outsiteURI = StringUtils.ignoreNull(o.getString("OutsiteURI"));

            hlsDrm = 1 == o.getIntValue("HlsPlayDrm");
            multDrm = 1 == o.getIntValue("MultPlayDrm");
            playTimeOut = StringUtils.toLong(o.getString("PlayTimeOut"), 0);
            copyrightEnd = StringUtils.toLong(o.getString("CopyrightEnd"), 0);

            // Fallback used when MainDomain is empty: both domains are taken from the full PlayURI
            // and SparePlayURI instead.
            if (StringUtils.isEmpty(mainDomain)) {
                String MainDomainTemp;
                MainDomainTemp = UrlUtils.getDomain(StringUtils.ignoreNull(o.getString("PlayURI")));
                mainDomain = UrlUtils.fullDomain(MainDomainTemp);
                String sencondDomainTemp;
                sencondDomainTemp = UrlUtils.getDomain(StringUtils.ignoreNull(o.getString("SparePlayURI")));
                sencondDomain = UrlUtils.fullDomain(sencondDomainTemp);

                String playUri = StringUtils.ignoreNull(o.getString("PlayURI"));
                if (!StringUtils.isEmpty(playUri) && !StringUtils.isEmpty(mainDomain)) {
                    // The path becomes whatever follows the first occurrence of the resolved main
                    // domain inside PlayURI, and it replaces any Path value read earlier.
                    url = playUri.substring(playUri.indexOf(mainDomain) + mainDomain.length());
                }
            }

            // A missing domain or path is tolerated only when OutsiteURI is present; otherwise
            // code is forced to 651 so getCode matches the failure.
            if ((StringUtils.isEmpty(mainDomain) || StringUtils.isEmpty(url)) && StringUtils.isEmpty(outsiteURI)) {
                code = 651;
                getCallback().failure(this, new NullPointerException("Url is null"));
                return;
            }
            // Aspect is read only after the validity check, so a reply rejected as having no url
            // leaves it unset.
            aspect = StringUtils.ignoreNull(o.getString("Aspect"));

            getCallback().success(this);
        } else {
            // The client address from the error reply is attached to the exception, so callers can
            // show or log it with the failure.
            clientIp = StringUtils.ignoreNull(o.getString("ClientIp"));
            ItvException ae = ItvException.createException(651, getErrorHeader(), code);
            ae.setClientIp(clientIp);
            IRequest.RequestCallback callback = getCallback();
            Logger.d("itvapp.Request", "callback failure " + callback.getClass().getSimpleName() + " ,e=" + ae.toString());
            callback.failure(this, ae);
        }
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
        Logger.i("itvapp", "play request userToken =" + ItvContext.getToken());
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parms = super.setParm();
        // pt=1 is added only when NetUtil reports a wired connection.
        if (NetUtil.getNetType_Plus(VideoSdk.getContext()) == NetUtil.NetState.LINECONNECTED) {
            parms.put("pt", "1");
        }
        // Empty ids are left out entirely rather than sent as empty parameters.
        if (!StringUtils.isEmpty(sid))
            parms.put("sid", sid);
        if (!StringUtils.isEmpty(id))
            parms.put("id", id);
        if (!StringUtils.isEmpty(codid))
            parms.put("codid", codid);
        if (isTrailer)
            parms.put("type", "1");

        // pk is sent only when positive, so 0 or a negative value means it is not sent.
        if (pk > 0)
            parms.put("pk", String.valueOf(pk));
        return parms;
    }

    @Override
    public String setPath() {
        return "Play";
    }
}
