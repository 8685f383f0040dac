/*
 * Loads the subtitle choices for a video asset and turns the chosen entry into a track that can be
 * queried by playback position. The constructor starts an asynchronous load through SubtitleDAO.
 * The success callback stores the list, puts a "Default" entry first when the list does not
 * already start with one, and passes the list to the caller's callback. Until selectSubtitle
 * builds a track, findSubtitle returns an empty string. getSubtitleList returns null until a load
 * has succeeded.
 */
package app.dialog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.SubtitleDAO;
import cn.drarito.framework.vedio.enums.VedioType;
import cn.drarito.mobile.tv.utils.StringUtils;


import java.util.List;

public class SubtitleLoader {

    private Context context = null;

    /**
     * Track built from the selected entry's URL. Null means no subtitle is selected, and
     * findSubtitle then returns "".
     */
    private app.subtitle.SubtitleLoader subtitleTrack = null;

    private List<SubtitleInfo> subtitles = null;

    private ICallback callback = null;

    public SubtitleLoader(Context context, VedioBaseInfo info, ICallback callback) {
        this.context = context;
        this.callback = callback;
        // Only VOD and COD types start a load. For any other type the list stays null and the
        // caller's callback is never invoked.
        if (info.getType() == VedioType.VOD
                || info.getType() == VedioType.COD)
            loadSubtitles(info.getId());
    }

    private void loadSubtitles(String assetId) {
        SubtitleDAO.load(assetId, new ICallback.AbsCallback<List<SubtitleInfo>>() {

            @Override
            public void success(List<SubtitleInfo> result) {
                if (result == null)
                    return;
                subtitles = result;
                // A null or empty result leaves the caller's callback uncalled, so the caller sees
                // nothing for assets without subtitles.
                if (subtitles != null && subtitles.size() > 0) {
                    // Make sure the list starts with a "Default" entry
                    if (!subtitles.get(0).getLanguageName().equals("Default")) {
                        SubtitleInfo info = new SubtitleInfo();
                        info.setLanguage("def");
                        info.setLanguageName("Default");
                        // Inserted at index 0, which shifts every loaded entry down one. A list of
                        // 3 subtitles becomes 4 entries, with "Default" first.
                        subtitles.add(0, info);
                    }
                    callback.success(subtitles);
                }
            }

        });
    }


    public String findSubtitle(int position) {
        if (subtitleTrack != null)
            return subtitleTrack.findSubtitle(position).toString();
        else
            return "";
    }

    public List<SubtitleInfo> getSubtitleList() {
        return (subtitles != null) ? subtitles : null;
    }

    public void selectSubtitle(SubtitleInfo subtitleInfo) {
        // A null entry or one without a URL clears the track, so subtitles stop showing rather
        // than keeping the previous track.
        if (subtitleInfo == null || StringUtils.isEmpty(subtitleInfo.getUrl()))
            subtitleTrack = null;
        else
            subtitleTrack = app.subtitle.SubtitleLoader.build(context, subtitleInfo.getUrl());
    }

}
