/*
 * Five plain install-state constants, with no fields or behaviour.
 */
package cn.drarito.update.enums;

public enum Way {
    INSTALLED,
    INSTALL_EXIST,
    INSTALL_REQUEST,
    INSTALL_ERROR,
    INSTALL_THIRD_PARTY
}
