package cn.drarito.update.exception;

import android.content.Context;

import cn.drarito.update.enums.ExceptionEnum;
import cn.drarito.update.tool.ResString;

/**
 * Failure of the update engine: a code from ExceptionEnum and a text tag (see ResString), or a
 * plain message.
 */
public abstract class AbsException extends Exception {
    private String code = null;
    private String tag = null;

    public AbsException() {
        super();
    }

    public AbsException(String message) {
        super(message);
    }

    public AbsException(ExceptionEnum exceptionEnum, String tag) {
        super();
        this.code = exceptionEnum == null ? null : exceptionEnum.code;
        this.tag = tag;
    }

    public String getCode() {
        return code;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The localized text of the tag, the tag when it has no text, or the message when there is no tag.
     */
    public String getErrorMessage(Context context) {
        String text = tag == null ? null : ResString.get(context, tag);
        return text != null ? text : tag != null ? tag : getMessage();
    }
}
