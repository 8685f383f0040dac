package listener;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

/**
 * The item has played to its end.
 */
public interface CompleteListener {
    void onComplete(VedioBaseInfo vedio);
}
