package cn.drarito.framework.vedio.player.manager.callback;

import java.io.Serializable;

public interface IUserActionHandler extends Serializable{
	/**
	 * <p>方法名: yes</p>
	 * <p>功能描述: 用户确认操作执行的函数接口<br/> 
	 * 返回类型:void
	 */
	public void yes();
	
	/**
	 * <p>方法名: no</p>
	 * <p>功能描述: 用户取消操作执行的函数接口<br/> 
	 * 返回类型:void
	 */
	public void no();

}
