package cn.drarito.framework.vedio.player.manager.callback;

import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;

import java.io.Serializable;

public interface IPlayConfirmCallback extends Serializable{

	/**
	 * <p>方法名: playConfirm</p>
	 * <p>功能描述: 给外部调用的回调函数，让调用者来决定是播放还是进入鉴权<br/> 
	 * @param baseinfo
	 * @param actionHandler
	 * 返回类型:void
	 */
	public void playConfirm(VedioBaseInfo baseinfo,IUserActionHandler actionHandler);
}
