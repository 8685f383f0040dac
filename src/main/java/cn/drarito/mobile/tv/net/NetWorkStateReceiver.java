/*
 * Turns each connectivity broadcast into a small type code and reports it, together with the code
 * from the previous broadcast, to the listener. The only state is lastType, which lives on this
 * receiver instance between broadcasts.
 */
package cn.drarito.mobile.tv.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.drarito.framework.base.device.NetUtil;

/**
 * 网络状态变化监听: 收到 CONNECTIVITY_ACTION 时把新旧网络类型交给 StateListener.
 * 类型: 0 无网络, 1 wifi, 2 移动网络, 3 有线; 首次回调的 preType 为 -1.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    public interface StateListener {
        void onChange(int preType, int type);
    }

    private StateListener listener;
    /**
     * Updated before the listener is called, even when no listener is set, so the next report
     * still has the correct previous type.
     */
    private int lastType = -1;

    public void setMyListener(StateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored and leave lastType unchanged.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        int type = typeOf(NetUtil.getNetType(context));
        int preType = lastType;
        lastType = type;
        if (listener != null) {
            // A broadcast that repeats the same type is still reported, with preType equal to
            // type.
            listener.onChange(preType, type);
        }
    }

    private static int typeOf(NetUtil.NetState state) {
        switch (state) {
            case WIFICONNECTED:
                return 1;
            case MOBILE:
                return 2;
            case LINECONNECTED:
                return 3;
            default:
                // Any state other than the three listed maps to 0.
                return 0;
        }
    }
}
