/*
 * A CommonDialog variant that adds a password field: initViews inflates its own layout, fills the
 * inherited title, content and button fields, and makes the content scrollable.
 */
package app.dialog2;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.widget.EditText;

import com.iptv.mpt.mm.R;

public class PasswordDialog extends CommonDialog {
    private EditText passwordEdit;

    public PasswordDialog(Activity activity, ButtonListener buttonListener) {
        super(activity, buttonListener);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.dialog_password);
        titleText = findViewById(R.id.title);
        contentText = findViewById(R.id.content_txt);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancle);
        passwordEdit = findViewById(R.id.password_edit);
    }

    /**
     * Returns the raw text, untrimmed and possibly empty.
     */
    public String getPasswordValue() {
        return passwordEdit.getText().toString();
    }
}
