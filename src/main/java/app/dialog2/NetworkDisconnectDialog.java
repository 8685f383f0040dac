/*
 * Extends CommonDialog with the network-disconnect layout and its button ids. The base constructor
 * calls this initViews and then binds the ok and cancel buttons found here.
 */
package app.dialog2;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;

import com.iptv.mpt.mm.R;

public class NetworkDisconnectDialog extends CommonDialog {

	public NetworkDisconnectDialog(Activity context , CommonDialog.ButtonListener callback ) {
		super(context, callback);
	}
	
	@Override
	public void initViews() {
		setContentView(R.layout.dialog_remote_network_disconnect);
		this.titleText = findViewById(R.id.title);
		this.contentText = findViewById(R.id.content_txt);
		this.contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
		this.okButton = findViewById(R.id.dialog_remote_netdis_btn_ok);
		this.cancelButton = findViewById(R.id.dialog_remote_netdis_btn_cancle);
	}
	
}
