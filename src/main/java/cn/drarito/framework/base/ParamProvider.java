package cn.drarito.framework.base;

/**
 * Marks a holder of the login parameters (such as ItvContext, whose members are all static).
 */
public interface ParamProvider {
}
