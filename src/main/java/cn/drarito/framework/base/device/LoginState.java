/*
 * Maps integer login status codes to enum constants and back: each constant carries its code, and
 * toString returns that number (SUCCESS gives "11") rather than the constant name.
 */
package cn.drarito.framework.base.device;

public enum LoginState {

    SUCCESS(11),LOGINING(1), FAIL(-1), OFFLINE(-2), UNKNOWN(0), ;

    private int code = -1;

    LoginState(int code) {
        this.code = code;
    }

    public static LoginState getLoginState(final int ponStateValue) {
        LoginState state = UNKNOWN;
        // Only -1, -2, 1 and 11 map to a named state; 2 is listed but keeps UNKNOWN, as does any
        // other value.
        switch (ponStateValue) {
            case -1:
                state = FAIL;
                break;
            case -2:
                state = OFFLINE;
                break;
            case 1:
                state = LOGINING;
                break;
            case 2:
                break;
            case 11:
                state = SUCCESS;
                break;
            default:
                state = UNKNOWN;
                break;
        }
        return state;
    }

    @Override
    public String toString() {
        return String.valueOf(this.code);
    }


}
