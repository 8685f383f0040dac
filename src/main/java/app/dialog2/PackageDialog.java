/*
 * Shows a caller-supplied list in a dialog that cannot be cancelled; only its single button closes
 * it. The title is formatted with the USER_ID parameter, and the tip is formatted with the app
 * name. Callers attach the adapter and item listener, and performItemClick can trigger a row
 * programmatically.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import com.iptv.mpt.mm.R;

public class PackageDialog extends Dialog {
    private final Activity activity;
    private ListView listView;

    public PackageDialog(Activity activity) {
        super(activity, R.style.NoTitleDialog);
        this.activity = activity;
        // initViews must run first, because findViewById works only after setContentView.
        initViews();
        TextView titleText = findViewById(R.id.title);
        String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
        titleText.setText(String.format(activity.getString(R.string.package_title), userId));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, 300 dp at density 1.5
     * gives 450 + 0.5 = 450.5, which truncates to 450.
     */
    private int dpToPx(float dp) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void initViews() {
        setContentView(R.layout.dialog_package);
        listView = findViewById(R.id.list_view);
        TextView packageTip = findViewById(R.id.package_tips);
        packageTip.setText(String.format(activity.getString(R.string.package_expiry_tip),
                activity.getString(R.string.app_name)));
        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageDialog.this.cancel();
            }
        });
        // Back presses and outside touches do not close the dialog, so the button is the only
        // exit.
        setCancelable(false);
    }

    public void setTitleText(String title) {
        TextView titleText = findViewById(R.id.title);
        titleText.setText(title);
    }

    public void setListAdapter(BaseAdapter adapter) {
        // With three or more rows the list is fixed at 300 dp tall; with two or fewer it keeps the
        // height from the layout.
        if(adapter.getCount() > 2) {
            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(300)));
        }
        listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void performItemClick(int position) {
        // The list view itself is passed as the clicked view, with row id 0, so a listener that
        // relies on the row's child view or id gets those values.
        listView.performItemClick(listView, position, 0L);
    }
}
