/*
 * A subclass with no state of its own; catching its type picks out network failures, while code,
 * tag and message come from AbsException.
 */
package cn.drarito.update.exception;

import cn.drarito.update.enums.ExceptionEnum;

/**
 * Update engine network failure.
 */
public class NetException extends AbsException {

    public NetException() {
        super();
    }

    public NetException(String message) {
        super(message);
    }

    public NetException(ExceptionEnum exceptionEnum, String tag) {
        super(exceptionEnum, tag);
    }
}
