package cn.drarito.mobile.tv.activity;

/**
 * 网页通过 JS 对象 "client" 调用客户端的接口 (WebFrameActivity / LandWebFrameActivity).
 */
public interface ClientInterface {

    /** 用系统浏览器打开链接 */
    void n_startBrowser(String url);

    /** 播放指定内容 */
    void n_play(String vedioId);

    /** 分享文本, sharePlatform 为目标应用包名, 可为空 */
    void n_share(String sharePlatform, String title, String content);

    /** 使用账号密码登录 */
    void n_login(String account, String password, boolean finishOnSuccess);

    /** 关闭页面 */
    void n_close();

    /** 扫描二维码 */
    void n_scanQR();
}
