/*
 * Shows a reusable two-button dialog. The constructor inflates the layout through initViews and
 * then wires the ok and cancel buttons to the ButtonListener, so an initViews override must assign
 * okButton and cancelButton, because bindClickListeners dereferences them next. Callers set it up
 * through chainable setters and switch between a text mode and two password-entry modes, reading
 * typed passwords back through the trimmed getters. The back key can also cancel the dialog and
 * close or redirect the hosting activity, depending on backKeyClose and the kind of context.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.drarito.framework.vedio.VideoSdk;
import cn.drarito.mobile.tv.activity.ErrorNotifyActivity;
import cn.drarito.mobile.tv.activity.MultiNodeActivity;

import com.iptv.mpt.mm.R;

public class CommonDialog extends Dialog {
	public Button cancelButton;
	public TextView contentText;
	public Button okButton;
	public TextView titleText;
	public TextView detailsText;
	public EditText oldPasswordView;
	public EditText newPasswordView;
	public ButtonListener listener;
	/**
	 * When true, a back key press cancels the dialog and then acts on the hosting context in
	 * onKeyDown.
	 */
	public boolean backKeyClose = true;
	private boolean showDetails = false;
	public String errorCode = "0";
	/**
	 * Counts taps on the content text. It only grows for the life of the dialog, and
	 * getBackDoorCount exposes it.
	 */
	private int backDoorCount = 0;
	
	public Context context;
	
	public CommonDialog(Context context, ButtonListener listener) {
		super(context, R.style.NoTitleDialog);
		this.listener = listener;
		this.context = context;
		initViews();
		bindClickListeners();
	}
	
	/**
	 * showDetails is assigned before initViews runs, which is what lets initViews show the details
	 * view and attach its click handler.
	 */
	public CommonDialog(Context context, ButtonListener listener, boolean showDetails) {
		super(context, R.style.NoTitleDialog);
		this.listener = listener;
		this.context = context;
		this.showDetails = showDetails;
		initViews();
		bindClickListeners();
	}

	private void showErrorNotify(View v) {
		if (context != null) {
			Intent intent = new Intent(context, ErrorNotifyActivity.class);
			context.startActivity(intent);
		}
	}

	private void onContentClicked(View view) {
		this.backDoorCount = (1 + this.backDoorCount);
	}

	/**
	 * The ok button reports to leftBtnClick and the cancel button to rightBtnClick. Neither closes
	 * the dialog itself, so the listener must dismiss or cancel it.
	 */
	private void onOkClick(View view) {
		this.listener.leftBtnClick(this);
	}
	
	private void onCancelClick(View view) {
		this.listener.rightBtnClick(this);
	}

	
	private void bindClickListeners() {
		  this.okButton.setOnClickListener(v -> onOkClick(v));
	      this.cancelButton.setOnClickListener(v -> onCancelClick(v));
	      
	}
	
	/**
	 * This method is public and overridable, and it runs from the constructor before any subclass
	 * field initializers, so an override sees subclass fields still at their default values.
	 */
	public void initViews() {
		setContentView(R.layout.dialog_layout);
		this.titleText = findViewById(R.id.title);
		this.contentText = findViewById(R.id.content_txt);
		this.detailsText = findViewById(R.id.tv_details);
		this.oldPasswordView = findViewById(R.id.old_password);
		this.newPasswordView = findViewById(R.id.new_password);
		this.contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
		this.okButton = findViewById(R.id.btn_ok);
		this.cancelButton = findViewById(R.id.btn_cancle);
		if (this.showDetails) {
			this.detailsText.setVisibility(View.VISIBLE);
			detailsText.setOnClickListener(view -> showErrorNotify(view));
		}
		this.contentText.setOnClickListener(view -> onContentClicked(view));
		  
		 
	}
	
	public int getBackDoorCount() {
		return this.backDoorCount;
	}
	
	public String getErrorCode() {
		return this.errorCode;
	}
	
	public String getNewPasswordContent() {
		return this.newPasswordView.getText().toString().trim();
	}
	
	public EditText getNewPasswordView() {
		return this.newPasswordView;
	}
	
	public String getOldPasswordContent() {
		return this.oldPasswordView.getText().toString().trim();
	}
	
	public EditText getOldPasswordView() {
		return this.oldPasswordView;
	}
	
	/**
	 * Compares trimmed text, so " 1234" and "1234 " count as equal, and two empty fields also
	 * compare equal.
	 */
	public boolean isOldEqualsNew() {
		return getOldPasswordContent().equals(getNewPasswordContent());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With backKeyClose false, back goes to the default Dialog handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && this.backKeyClose ) {
			cancel();
			// MultiNodeActivity is tested before the generic Activity branch, so that activity is
			// not finished. Instead the SDK root domain switches to the backup domain and false is
			// returned, leaving the event marked as not handled.
			if ( context instanceof MultiNodeActivity ){
				VideoSdk.setRootDomain(VideoSdk.getBackupDomain());
				return false;
			} else if(context instanceof Activity) {
				((Activity) context).finish();
				return true;
			}
			return true ;
		}else {
		 return super.onKeyDown(keyCode, event);	
		 }
	}
	
	public void setBackKeyClose(boolean backKeyClose) {
		this.backKeyClose = backKeyClose;
	}
	
	public CommonDialog setCancelButton(String value) {
		this.cancelButton.setText(value);
		return this;
	}
	
	/**
	 * Hides the message and shows both password fields. setTextConetentMode restores the message
	 * view, and setVerifyPasswordMode shows only the old field.
	 */
	public void setChangePasswordMode() {
		this.contentText.setVisibility(View.GONE);
		this.oldPasswordView.setVisibility(View.VISIBLE);
		this.newPasswordView.setVisibility(View.VISIBLE);
	}
	
	public CommonDialog setContentText(String value) {
		this.contentText.setText(value);
		return this;
	}
	
	public void setErrorCode(String code) {
		this.errorCode = code;
	}
	
	public void setNoTitle(boolean noTitle) {
		if (noTitle) {
			this.titleText.setVisibility(View.GONE);
		} else {
			this.titleText.setVisibility(View.VISIBLE);
		}
	}
	
	public CommonDialog setOkButton(String value) {
		// Stores the dialog as the button's tag, so code that holds only the button can reach the
		// dialog through getTag.
		this.okButton.setTag(this);
		this.okButton.setText(value);
		return this;
	}
	
	public CommonDialog setSinglBtn(String value) {
		setOkButton(value);
		this.cancelButton.setVisibility(View.GONE);
		return this;
	}
	
	public void setTextConetentMode() {
		this.contentText.setVisibility(View.VISIBLE);
		this.oldPasswordView.setVisibility(View.GONE);
		this.newPasswordView.setVisibility(View.GONE);
	}
	
	public CommonDialog setTitleText(String value) {
		this.titleText.setText(value);
		return this;
	}
	
	public void setVerifyPasswordMode() {
		this.contentText.setVisibility(View.GONE);
		this.oldPasswordView.setVisibility(View.VISIBLE);
		this.newPasswordView.setVisibility(View.GONE);
	}
	
	public static interface ButtonListener {
		public abstract void leftBtnClick(DialogInterface dialogInterface);
		public abstract void rightBtnClick(DialogInterface dialogInterface);
	}

	/**
	 * The same callback under its older name.
	 */
	public static interface BaseTextDialogCallback extends ButtonListener {
	}
}
