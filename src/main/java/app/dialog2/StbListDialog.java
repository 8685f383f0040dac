/*
 * Lists the servers that the SmartManager singleton discovers and refreshes the list each time
 * search results change. Tapping the server that is already connected disconnects it; tapping any
 * other server starts a connection, disables further taps and shows a loading view. The dialog
 * listens for connect events, forwards a connect or an error to the required callback, and then
 * cancels itself. onStop removes both the search callback and the connect listener, so the manager
 * holds no reference to a closed dialog.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.ServerListAdapter;
import app.dialog.SmartManager;
import app.smart.Connection;

import cn.drarito.framework.smart.api.ServerInfo;

import com.iptv.mpt.mm.R;

import java.util.Set;

public class StbListDialog extends Dialog implements SmartManager.ConnectListener {
    private final Activity activity;
    private final ConnectCallback callback;
    private ServerListAdapter adapter = null;
    private ListView listView = null;

    public interface ConnectCallback {
        void onConnected();
        void failure(Throwable e);
    }

    public StbListDialog(Activity activity, ConnectCallback callback) {
        super(activity, R.style.login_dialog_style);
        this.activity = activity;
        this.callback = callback;
        initViews();
    }

    /**
     * Returns whichever connection the set yields first, or null when there is none.
     */
    private Connection findConnectedStb() {
        Set<Connection> connections = getManager().getConnectInfo();
        if(connections.size() > 0) {
            return connections.iterator().next();
        }
        return null;
    }

    private void initViews() {
        setContentView(R.layout.dialog_stblist);
        listView = findViewById(R.id.client_list);
        // The adapter is built over the manager's server list and is refreshed only through the
        // search callback set below.
        adapter = new ServerListAdapter(activity, getManager().getServerList());
        getManager().setSearchCallback(new SmartManager.SearchListener() {
            @Override
            public void onSearchResultChanged() {
                adapter.notifyDataSetChanged();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        getManager().registerConnectListener(this);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the manager's list as it is at click time.
            ServerInfo server = getManager().getServerList().get(position);
            Connection connectedStb = findConnectedStb();
            // The tapped server counts as current only if the manager reports a connection and its
            // IP equals that of the first known connection.
            if(getManager().isConnect() && connectedStb != null
                    && connectedStb.getIp().equals(server.getIp())) {
                getManager().disconnect();
                adapter.notifyDataSetChanged();
            } else {
                getManager().connect(server);
                // Taps stay disabled from here on, since this class never restores the listener;
                // the dialog ends on a connect or an error instead.
                listView.setOnItemClickListener(null);
                View loadingImage = findViewById(R.id.loading);
                if(loadingImage != null) {
                    loadingImage.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private SmartManager getManager() {
        return SmartManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onStop() {
        // Closing by any path also cancels the dialog and ends its connect callbacks.
        super.onStop();
        getManager().setSearchCallback(null);
        getManager().unregisterConnectListener(this);
        cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back always cancels the dialog and is consumed, so it never reaches Dialog's default
            // handling.
            cancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSTBConnect(Connection connection) {
        // The callback has no null check, so it must be supplied; it is notified before the dialog
        // cancels.
        callback.onConnected();
        cancel();
    }

    @Override
    public void onSTBDisconnect(Connection connection) {}

    @Override
    public void onSTBConnectError(Exception ex) {
        callback.failure(ex);
        cancel();
    }
}
