/*
 * Only its type differs from AbsException; each constructor forwards unchanged, so code and tag
 * stay null unless the enum form is used.
 */
package cn.drarito.update.exception;

import cn.drarito.update.enums.ExceptionEnum;

/**
 * Update engine system failure (install, recovery).
 */
public class SystemException extends AbsException {

    public SystemException() {
        super();
    }

    public SystemException(String message) {
        super(message);
    }

    public SystemException(ExceptionEnum exceptionEnum, String tag) {
        super(exceptionEnum, tag);
    }
}
