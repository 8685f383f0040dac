/*
 * Wraps one ListView in a dialog. The layout is set in the constructor, and the adapter, click
 * listeners and title are forwarded to views found in it.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.iptv.mpt.mm.R;

public class ListDialog extends Dialog {
    private ListView listView;

    public ListDialog(Activity activity) {
        super(activity, R.style.NoTitleDialog);
        initView();
    }


    private void initView() {
        setContentView(R.layout.dialog_list);
        this.listView = findViewById(R.id.list_view);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window when the soft keyboard shows and keeps the keyboard hidden when the
        // dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public void performItemClick(int index){
    	// Passes the ListView itself as the clicked view and 0 as the id, so the item listener
    	// receives those rather than a row view; index is the adapter position.
    	this.listView.performItemClick(listView, index, 0);
    }
 

    public void setListAdapter(BaseAdapter adapter) {
        this.listView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        this.listView.setOnItemLongClickListener(listener);
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }
}
