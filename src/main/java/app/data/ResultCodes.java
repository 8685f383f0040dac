package app.data;

import android.app.Activity;

/**
 * startActivityForResult 的请求码/结果码.
 * 扫码 (CaptureActivity) 的请求码在 LoginDialog、SplashActivity、BaseActivity、MultiNodeActivity、
 * WebFrameActivity、LandWebFrameActivity 中共用同一个值, 扫码成功时结果码为 RESULT_CODE, 结果在 extra "result".
 */
public final class ResultCodes {

    private ResultCodes() {
    }

    public static final class ActivityResultCodes {
        /** 扫码请求码 */
        public static final int REQUEST_CODE = 1002;
        /** 扫码成功的结果码 */
        public static final int RESULT_CODE = Activity.RESULT_OK;
        /** 登录对话框发起的扫码, 与 REQUEST_CODE 相同, 结果由宿主 Activity 处理 */
        public static final int CAPTURE_REQUEST = REQUEST_CODE;

        private ActivityResultCodes() {
        }
    }
}
