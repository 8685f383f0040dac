/*
 * Handles the two buttons of a playback error dialog for a BaseActivity, steering by the
 * ItvException's play kind and display code. The ok button closes the dialog and usually the
 * activity. The cancel button either opens a WebFrameActivity page for certain codes or broadcasts
 * a restart-play request.
 */
package app.dialog2;

import android.content.DialogInterface;
import android.content.Intent;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VedioBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.exception.ItvException;
import cn.drarito.mobile.tv.activity.BaseActivity;
import cn.drarito.mobile.tv.activity.WebFrameActivity;

import cn.drarito.mobile.tv.utils.StringUtils;

public class DialogButtonHandler implements CommonDialog.ButtonListener {
    private final BaseActivity activity;
    private final ItvException exception;
    private final VedioBaseInfo vedioInfo;
 
    public DialogButtonHandler(BaseActivity activity, VedioBaseInfo vedioInfo,ItvException exception) {
        this.activity = activity;
        this.exception = exception;
        this.vedioInfo = vedioInfo;
    }
    
    @Override
    public void leftBtnClick(DialogInterface dialogInterface) {
    	// Any exception is caught and printed, so a failure silently skips the remaining steps.
    	try{
            dialogInterface.cancel();
            // Only a play kind equal to the DOWNLOAD value keeps the activity open after the
            // dialog closes.
            if(exception.getPk() != PlayUrl.PlayKindType.DOWNLOAD.value){
            	activity.finish();
            }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
   } 
		
	@Override
	public void rightBtnClick(DialogInterface dialogInterface) {
		try{
		    int code = exception.getDisplayCode();
		    switch(code){
		       case 202034:
		       case 202036:
		       case 202053:
		       case 202056:
		    	    // The page opens only when a self domain is configured. With an empty domain
		    	    // the dialog still closes and the activity still finishes.
		    	    if(!StringUtils.isEmpty(ItvContext.getSelfDomain())){
		    	    	 Intent intent = new Intent(activity,WebFrameActivity.class);
		    	    	 intent.putExtra("action", 2);
		    	    	 if(vedioInfo != null){
		    	    		 intent.putExtra("contentID", vedioInfo.getId());
		    	    	 }
		    	    	 if(exception != null){
		    	    		 intent.putExtra("playkind", String.valueOf(exception.getPk()));
		    	    	 }
		    	    	 activity.startActivity(intent);
		    	    }
			    	dialogInterface.cancel();
			    	activity.finish();
			    	break;
		       case 202054:
			    	if(!StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.param.MORE_OPTIONS"))){
			    		Intent intent = new Intent(activity,WebFrameActivity.class);
			    		intent.putExtra("action", 13);
				    	activity.startActivity(intent);
			    	}
			    	dialogInterface.cancel();
			    	activity.finish();
			    	break;
		      	// Every other code keeps the activity open: it broadcasts a request to restart
		      	// playback and only closes the dialog.
		      	default:	
		      		Intent intent = new Intent("cn.drarito.RESTART_PLAY");
		      		activity.sendBroadcast(intent);
		            dialogInterface.cancel();
		    		break;
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
    }
}
