package cn.drarito.framework.vedio.enums;

/**
 * @ClassName: UserAction
 * @Description: 用户行为
 */
public enum UserAction {
    /**
     * Endpoint and parameter switches depend on these; a new value makes setPath throw.
     */
    ADD,
    DELETE,
    CLEAR,
    QUERY;
}
