/*
 * Holds one process-wide app status integer in a lazily created singleton; it starts at
 * STATUS_IDLE (-1), and callers read and overwrite it directly.
 */
package app.dialog;

/**
 * app 状态管理器
 */
public class AppStatusHolder {
    private static AppStatusHolder instance;
    // 状态
    private int appStatus = -1;

    public static AppStatusHolder getInstance() {
        if(instance == null) {
            instance = new AppStatusHolder();
        }

        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }

    // 空闲
    public static final int STATUS_IDLE = -1;
    // 激活
    public static final int STATUS_ACTIVE = 2;
}
