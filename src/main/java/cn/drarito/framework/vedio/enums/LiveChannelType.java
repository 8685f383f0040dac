/*
 * Live channel kinds keyed by integer codes, with int2Type mapping a code back to its constant.
 */
package cn.drarito.framework.vedio.enums;

public enum LiveChannelType {
    TYPE_HLS(1),
    TYPE_THIRD(4),
    TYPE_MULTI(8),
    TYPE_HLS_MULTI(9);

    private int typeCode;

    private LiveChannelType(int type) {
        typeCode = type;
    }

    public int getValue(){
        return typeCode;
    }

    public static LiveChannelType int2Type(int type) {
        if (type == TYPE_HLS.typeCode) {
            return LiveChannelType.TYPE_HLS;
        }
        if (type == TYPE_MULTI.typeCode) {
            return LiveChannelType.TYPE_MULTI;
        }
        if (type == TYPE_HLS_MULTI.typeCode) {
            return LiveChannelType.TYPE_HLS_MULTI;
        }
        if (type == TYPE_THIRD.typeCode) {
            return LiveChannelType.TYPE_THIRD;
        }
        // Any unknown code, such as 0 or 2, falls back to TYPE_HLS instead of failing.
        return LiveChannelType.TYPE_HLS;
    }

}
