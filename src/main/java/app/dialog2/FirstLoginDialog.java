/*
 * Shows a first-login prompt built on CommonDialog with its own layout and yes/no labels. The
 * anonymous-login variant swaps in a different message and shows the cancel button.
 */
package app.dialog2;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;

import com.iptv.mpt.mm.R;

public class FirstLoginDialog extends CommonDialog {
	private boolean isAnonymousLogin = false;
	public FirstLoginDialog(Activity context, CommonDialog.ButtonListener callback) {
		super(context, callback);
	}
	
	public FirstLoginDialog(Activity context, CommonDialog.ButtonListener callback, boolean isAnonymousLogin) {
		super(context, callback);
		this.isAnonymousLogin = isAnonymousLogin;
		// initViews runs in the super constructor, before the flag is set
		if (isAnonymousLogin) {
			// Repeats the anonymous setup here because the anonymous branch in initViews cannot be
			// taken during construction.
			contentText.setText(this.context.getApplicationContext().getResources().getString(R.string.anonymous_login_notify));
			cancelButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void initViews() {
		setContentView(R.layout.dialog_remote_network_disconnect);
		this.titleText = findViewById(R.id.title);
		this.contentText = findViewById(R.id.content_txt);
		this.contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
		this.okButton = findViewById(R.id.dialog_remote_netdis_btn_ok);
		this.cancelButton = findViewById(R.id.dialog_remote_netdis_btn_cancle);
		
		if (isAnonymousLogin) {
			contentText.setText(context.getApplicationContext().getResources().getString(R.string.anonymous_login_notify));
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			contentText.setText(context.getApplicationContext().getResources().getString(R.string.first_login_notify));
		}
		
		okButton.setText(context.getResources().getString(R.string.yes));
		cancelButton.setText(context.getResources().getString(R.string.no));
	}
	
}
