/*
 * Checked exception that carries an integer code alongside its message; the no-argument
 * constructor leaves the code at 0.
 */
package com.jaldelio.playProxy.exception;

public class CodeException extends Exception {
    private static final long serialVersionUID = 1L;

    private int code;

    public CodeException() {
        super();
    }

    public int getCode() {
        return code;
    }

    public CodeException(int code, String msg) {
        super(msg);
        this.code = code;
    }
}
