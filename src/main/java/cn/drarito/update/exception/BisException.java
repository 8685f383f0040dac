package cn.drarito.update.exception;

import cn.drarito.update.enums.ExceptionEnum;

/**
 * Update engine business failure (bad request or reply).
 */
public class BisException extends AbsException {

    public BisException() {
        super();
    }

    public BisException(String message) {
        super(message);
    }

    public BisException(ExceptionEnum exceptionEnum, String tag) {
        super(exceptionEnum, tag);
    }
}
