/*
 * Adds nothing to AbsException: its type alone marks file failures, and each of its three
 * constructors passes straight to the parent's.
 */
package cn.drarito.update.exception;

import cn.drarito.update.enums.ExceptionEnum;

/**
 * Update engine file failure (write, decrypt, verify).
 */
public class FileException extends AbsException {

    public FileException() {
        super();
    }

    public FileException(String message) {
        super(message);
    }

    public FileException(ExceptionEnum exceptionEnum, String tag) {
        super(exceptionEnum, tag);
    }
}
