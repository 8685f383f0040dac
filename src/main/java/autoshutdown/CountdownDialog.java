/*
 * Modal dialog for the shutdown countdown that shows a tip text and a close button. It reports
 * every key event, and every dismissal or cancel, to its Listener so the owner can treat them as
 * user activity.
 */
package autoshutdown;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class CountdownDialog extends Dialog{
	public interface Listener {
		public void onDialogDismiss();
		public void onDialogKeyEvent(KeyEvent event);
	}
	private TextView tipView=null;
	private View closeView=null;
	private Context context=null;
	private Listener listener=null;
	public CountdownDialog(Context context,int themeId,int dlgLayout,int tipViewId,int closeViewId,int tipStringId,Listener listener) {
		super(context, themeId);
		this.context=context;
		this.listener=listener;
		setContentView(dlgLayout);
		this.tipView=((TextView)findViewById(tipViewId));
		this.closeView=(findViewById(closeViewId));
		// The close button only dismisses the dialog; the dismiss listener then notifies the
		// owner.
		this.closeView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onDialogDismiss();
			}
		});
		
		// Dialog.cancel also dismisses the dialog, so a cancel reaches onDialogDismiss twice.
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onDialogDismiss();
			}
		});
	}
	/**
	 * Forwards every key event, both down and up, before normal handling; the result of that
	 * handling is returned.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		this.listener.onDialogKeyEvent(event);
		return super.dispatchKeyEvent(event);
	}
	/**
	 * Dismissing on stop means the owner is notified when the dialog leaves the screen.
	 */
	@Override
	public void onStop() {
		super.onStop();
		dismiss();
	}
	/**
	 * A negative count shows the string as it is and hides the close button. Otherwise the string
	 * is a format pattern filled with count, e.g. "%d s" with 12 gives "12 s".
	 */
	public void updateTipString(int dlgTipViewStringId,int count)
	{
		if(count<0)
		{
			closeView.setVisibility(View.INVISIBLE);
			tipView.setText(context.getString(dlgTipViewStringId));
		}else
		{
			String tipString=context.getString(dlgTipViewStringId);
			tipString=String.format(tipString, count);
			tipView.setText(tipString);
		}
		
	}
}
