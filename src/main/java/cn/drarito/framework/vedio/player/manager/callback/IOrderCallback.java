package cn.drarito.framework.vedio.player.manager.callback;

import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VedioDetailInfo;

import java.io.Serializable;

public interface IOrderCallback extends Serializable{

	/**
	 * <p>方法名: orderFail</p>
	 * <p>功能描述: 鉴权失败后回调函数<br/> 
	 * 返回类型:void
	 */
	public void orderFail(String message);
	
	/**
	 * <p>方法名: forward2Url</p>
	 * <p>功能描述: 鉴权返回需要重定向时，调起外部应用，或者自建框架的消息转发器<br/> 
	 * @param url
	 * 返回类型:void
	 */
	public void forward2Url(String url);
	
	/**
	 * <p>方法名: play</p>
	 * <p>功能描述: 免鉴权直接播放的情况，或者已经是鉴权状态，进行直接播放<br/> 
	 * @param vedioDetail 包含了鉴权时必须的ID，以便于后续计费用或点播记录用
	 * 返回类型:void
	 */
		 void play( VedioDetailInfo vedioDetail, IUserActionHandler actionHandler);
	
	/**
	 * <p>方法名: order</p>
	 * <p>功能描述: 鉴权回调函数<br/> 
	 * @param vedioDetail 包含了鉴权时必须的ID，以便于后续计费用或点播记录用
	 * @param orderinfo 包含了非常重要的播放地址
	 * @param actionHandler
	 * @param type 是外部调起的鉴权，还是内部调起
	 * 返回类型:void
	 */
		 void order(VedioDetailInfo vedioDetail,OrderInfo orderinfo, IUserActionHandler actionHandler,int type);
}
