package app.dialog;

import android.app.Activity;

import app.system.DeviceModel;
import cn.drarito.framework.base.device.NetUtil;

/**
 * 设备信息：型号、本机IP、屏幕密度
 */
public class DeviceMode {

    private DeviceMode() {
    }

    /**
     * 型号按 DeviceModel 的优先级取得；ClientInfo 未初始化时不查询 provider。
     */
    public static String getModel() {
        ClientInfo clientInfo = ClientInfo.getInstance();
        return DeviceModel.getModelByPriority(clientInfo != null ? clientInfo.getContext() : null);
    }

    public static String getIp() {
        return NetUtil.getIp();
    }

    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }
}
