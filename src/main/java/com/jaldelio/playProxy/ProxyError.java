/*
 * Immutable error value with a numeric code and a message. A static SparseArray maps the codes
 * used by the download code, -8001 to -8004 and -8101, to default messages. Create(code) looks the
 * message up there and falls back to a fixed default for unknown codes; Create(code, message)
 * keeps the given text as is.
 */
package com.jaldelio.playProxy;

import android.util.SparseArray;

import java.io.Serializable;

public class ProxyError implements Serializable {
    private static SparseArray<String> _errCodeMsg;

    private static final long serialVersionUID = 1L;

    static {
        _errCodeMsg = new SparseArray<>();

        _errCodeMsg.put(-8001, "\u8bf7\u6c42\u6216\u89e3\u6790 m3u8 \u65f6\u53d1\u751f\u9519\u8bef");

        _errCodeMsg.put(-8002, "\u4efb\u52a1\u5df2\u5b58\u5728");

        _errCodeMsg.put(-8003, "m3u8 ts \u5217\u8868\u4e3a\u7a7a");

        _errCodeMsg.put(-8004, "\u9274\u6743\u5931\u8d25");

        _errCodeMsg.put(-8101, "\u4e0b\u8f7d\u5931\u8d25");
    }

    private final int errorCode;
    private final String errorMessage;

    /**
     * The message is copied into the instance, so a serialized error keeps its text; the static
     * table is not serialized.
     */
    private ProxyError(int code) {
        errorCode = code;
        String value = _errCodeMsg.get(code);
        this.errorMessage = value != null ? value : "\u672a\u77e5\u9519\u8bef";
    }

    private ProxyError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public static ProxyError Create(int code) {
        return new ProxyError(code);
    }

    public static ProxyError Create(int code, String message) {
        return new ProxyError(code, message);
    }
}
