/*
 * Five events the link reports: connect success or error, disconnect, an incoming JSON message,
 * and each server found by a search.
 */
package app.smart;

import cn.drarito.framework.smart.api.ServerInfo;

import org.json.JSONObject;

/**
 * 描述: 机顶盒连接、搜索、消息的回调，均在主线程调用
 */
public interface SmartCallback {

    void onConnect(Connection connection);

    void onConnectError(Exception exception);

    void onDisconnect(Connection connection);

    void onReceive(JSONObject json);

    void onSearch(ServerInfo server);
}
