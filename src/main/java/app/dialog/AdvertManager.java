/*
 * Caches one opening advert between launches. load() sets up the shared AdvertsManager with the
 * ADM root URL, user token, user agent and request parameters, then requests slot "36" with this
 * object as listener. onAdvertsLoad takes the first advert and downloads its image through
 * ImageCache. When the file arrives, it deletes the previous advert's image if the URL differs and
 * saves the new advert's fields as JSON in app preferences under ADVERT_INFO_KEY.
 * getOpenAdvertInfo parses that JSON lazily and memoizes it in openAdvertInfo; saving or removing
 * the entry resets the memo so the next read goes back to preferences.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.ImageView;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import advert.Advert;
import advert.AdvertsListener;
import advert.AdvertsManager;
import cn.drarito.mobile.tv.utils.StringUtils;
import crypto.TripleDesCodec;

public class AdvertManager implements AdvertsListener, ImageCache.SuccessCallback {
    private static final String LOG_TAG = "itvlauncher";
    private static AdvertManager instance;
    /**
     * Memo of the advert parsed from preferences; null means not yet read, or invalidated by a
     * save or removal.
     */
    private Advert openAdvertInfo = null;
    private final Drawable placeholder = null;
    private ImageView imageView;
    private MediaPlayer mediaPlayer;
    public static final String ADVERT_INFO_KEY = "Advert_Info_Key";

    private AdvertManager(){};

    /**
     * Static entry point used by the anonymous download callback in onAdvertsLoad to save through
     * the outer instance.
     */
    public static void saveOpenAdvertInfo(AdvertManager advertManager, Advert advert) {
        advertManager.saveInfoToPrefs(advert);
    }


    /**
     * Each put sits in its own try, so a JSONException on one key is logged and the remaining keys
     * are still written.
     */
    private void saveInfoToPrefs(Advert advert) {
        Log.i(LOG_TAG,"save OpenAdvert Info");
        JSONObject advertInfo = new JSONObject();
        try {
            advertInfo.put("url", advert.getUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            advertInfo.put("logUrl",advert.getLogUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            advertInfo.put("type", advert.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("lid", advert.getLid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("aid", advert.getAid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("imageUrl",advert.getImageUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("text",advert.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("linkUrl",advert.getLinkUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("animTime",advert.getAnimTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("picHeight",advert.getPicHeight());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            advertInfo.put("picWidth",advert.getPicWidth());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The node id is stored with the advert so getOpenAdvertInfo can later re-attach it to
            // AdvertsManager as "pid".
            advertInfo.put("operateID", ClientInfo.getInstance().getValue("cn.drarito.api.config.parm.NODE_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Context context = ClientInfo.getInstance().getContext();
        AppPreferences.getInstance(context).saveStringSP(ADVERT_INFO_KEY, advertInfo.toString());
        // Clears the memo so the next getOpenAdvertInfo re-parses exactly what was just saved.
        openAdvertInfo = null;
    }

    private void showPlaceholder() {
        if(placeholder != null && imageView != null) {
            imageView.setImageDrawable(placeholder);
        }
    }

    /**
     * Created lazily on first call; the class lock keeps two threads that both see null from each
     * building an instance.
     */
    public static AdvertManager getInstance() {
        if(instance == null) {
            synchronized (AdvertManager.class) {
                if(instance == null) {
                    instance = new AdvertManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the memo if set, otherwise parses the saved JSON; a missing or empty entry returns
     * null. Absent keys become "" or 0 through optString/optInt. Malformed JSON is logged and
     * leaves a default Advert, which is still memoized and returned. Parsing also replaces the
     * AdvertsManager attach parameters with a map holding only "pid".
     */
    public Advert getOpenAdvertInfo() {
        if(openAdvertInfo != null) {
            return openAdvertInfo;
        }

        Context context = ClientInfo.getInstance().getContext();
        String jsonString = AppPreferences.getInstance(context).getStringSP(ADVERT_INFO_KEY, "");
        if(StringUtils.isEmpty(jsonString)) {
            return null;
        }

        Advert advertInfo = new Advert();
        try {
            JSONObject advertObject = new JSONObject(jsonString);
            advertInfo.setUrl(advertObject.optString("url"));
            advertInfo.setLogUrl(advertObject.optString("logUrl"));
            advertInfo.setType(advertObject.optInt("type"));
            advertInfo.setLid(advertObject.optInt("lid"));
            advertInfo.setAid(advertObject.optInt("aid"));
            advertInfo.setImageUrl(advertObject.optString("imageUrl"));
            advertInfo.setText(advertObject.optString("text"));
            advertInfo.setLinkUrl(advertObject.optString("linkUrl"));
            advertInfo.setAnimTime(advertObject.optInt("animTime"));
            advertInfo.setPicHeight(advertObject.optInt("picHeight"));
            advertInfo.setPicWidth(advertObject.optInt("picWidth"));

            String operateID = advertObject.optString("operateID");
            HashMap<String,String> attacheParm = new HashMap<>();
            attacheParm.put("pid",operateID);
            AdvertsManager.getInstance().setAttachParm(attacheParm);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        openAdvertInfo = advertInfo;

        return advertInfo;
    }


    /**
     * Does nothing without an ADM domain; any exception while building the request is logged and
     * swallowed.
     */
    public void load() {
        try {
            String advertRoot = ClientInfo.getInstance().getValue("cn.drarito.api.config.domain.ADM");
            if (StringUtils.isEmpty(advertRoot)) {
                return;
            }
            AdvertsManager.setFocusable(false);
            AdvertsManager.getInstance().setRootUrl(advertRoot);
            AdvertsManager.getInstance().setUserToken(ClientInfo.getInstance().getValue("cn.drarito.api.config.auth.USER_TOKEN"));
            AdvertsManager.getInstance().setUserAgent(ClientInfo.getInstance().getUserAgent());
            HashMap<String, String> parm = new HashMap<>();
            parm.put("pid", ClientInfo.getInstance().getValue("cn.drarito.api.config.parm.NODE_ID"));
            parm.put("dt", "3");
            parm.put("PlatformId", "2");
            parm.put("ModelName", DeviceMode.getModel());
            // ukey is a token built from the device, the user id and the platform tag.
            parm.put("ukey", TripleDesCodec.createOrderToken(VideoSdk.getDevice(), ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"), null, VideoSdk.platformTag));
            AdvertsManager.getInstance().setAttachParm(parm);
            AdvertsManager.getInstance().load(ClientInfo.getInstance().getContext(), "36", this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAdvertsLoad(List<Advert> advertList) {
        Log.i(LOG_TAG,"advert info load success");
        if(advertList != null && advertList.size() > 0)  {
            final Advert advert = advertList.get(0);
            ImageCache.getInstance().load(ClientInfo.getInstance().getContext(), advert.getImageUrl(), new ImageCache.SuccessCallback() {
                @Override
                public void success(File file) {
                    Log.i(LOG_TAG,"advert file download success");
                    Advert oldAdvertInfo = getOpenAdvertInfo();
                    // The old image is deleted only after the new one has downloaded, and only
                    // when the URLs differ, so a re-sent advert with the same image keeps its
                    // file.
                    if(oldAdvertInfo != null && !oldAdvertInfo.getImageUrl().equals(advert.getImageUrl())) {
                        Log.i(LOG_TAG,"advert delete rubbish file");
                        ImageCache.getInstance().delete(ClientInfo.getInstance().getContext(), oldAdvertInfo.getImageUrl());
                    }

                    AdvertManager.saveOpenAdvertInfo(AdvertManager.this, advert);
                }
            });
        } else {
            // No adverts from the server: removes the cached image, the saved entry and the memo,
            // so getOpenAdvertInfo returns null afterwards.
            Advert oldAdvertInfo = getOpenAdvertInfo();
            if(oldAdvertInfo != null) {
                Log.i(LOG_TAG,"no advert,advert delete rubbish file");
                ImageCache.getInstance().delete(ClientInfo.getInstance().getContext(), oldAdvertInfo.getImageUrl());
                Context context = ClientInfo.getInstance().getContext();
                AppPreferences.getInstance(context).removeSavedSP(ADVERT_INFO_KEY);
                openAdvertInfo = null;

            }
        }
    }

    @Override
    public void success(File file) {
        if(!file.exists ()  || !file.canRead ()  || file.length () <= 0){
            return ;
        }
        Advert advertInfo = getOpenAdvertInfo();
        if(advertInfo.getType() == 12) {
            if(imageView != null) {
                Log.i(LOG_TAG,"show picture advert");
            }
        } else if(advertInfo.getType() == 20) {
        } else {
            Log.i(LOG_TAG,"show default advert,get file error");
        }
    }
}
