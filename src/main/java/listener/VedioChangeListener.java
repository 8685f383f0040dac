package listener;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

/**
 * Another item is about to play.
 */
public interface VedioChangeListener {
    void onVedioChange(VedioBaseInfo info);
}
