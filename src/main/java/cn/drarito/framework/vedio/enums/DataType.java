/*
 * Data categories whose string id is sent as request parameters.
 */
package cn.drarito.framework.vedio.enums;

/**
 * @ClassName: DataType
 * @Description: 数据类型
 */
public enum DataType {
    ALL("0"), VOD("1"), LIVE("2");
    public final String id;

    private DataType(String id) {
        this.id = id;
    }

}
