package cn.drarito.framework.vedio.player.manager.callback;

import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;

import java.io.Serializable;

public interface IContinueCallback extends Serializable{

	/**
	 * <p>方法名: isVedioContinue</p>
	 * <p>功能描述: 关于点播节目观看记录的回调函数,保留观看历史情况下点播<br/> 
	 * @param watchinfo  点播记录信息
	 * @param actionHandler
	 * 返回类型:void
	 */
		void  isVedioContinue(ViewHistoryInfo watchinfo, IUserActionHandler actionHandler);
	//**************************************************************************************************/	
	/**
	 * <p>方法名: isCodVedioContinue</p>
	 * <p>功能描述: 关于直播转存节目的观看记录回调函数,保留观看历史情况下点播<br/> 
	 * @param watchinfo 点播记录信息
	 * @param actionHandler
	 * 返回类型:void
	 */
		void  isCodVedioContinue(CodHistoryInfo watchinfo, IUserActionHandler actionHandler);
}
