/*
 * Shows the set-top boxes known to SmartManager in a list and lets the user connect to one by
 * tapping it, or disconnect by tapping the box that is already connected. The adapter works on a
 * separate list of cloned entries that the refresh handler rebuilds from the manager while the
 * activity runs. The activity registers itself with the manager for connection events in initView
 * and unregisters in onDestroy. A successful connection sets the protocol flag and push type, then
 * replaces this screen with the remote-control screen. A failed connection re-enables list taps.
 */
package cn.drarito.mobile.tv.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drarito.framework.smart.api.ServerInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.PushType;

import config.AppConfig;

import app.adapter.ServerListAdapter;

import app.dialog.SmartManager;

import app.smart.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class STBListActivity extends PerMissionActivity implements
        SmartManager.SearchListener, SmartManager.ConnectListener {
    private ServerListAdapter adapter;
    private ListView listView;
    private TextView noStbView;
    /**
     * Message code for the periodic refresh, and the only code handleMessage acts on.
     */
    private static final int REFRESH_WHAT = 1;
    private List<ServerInfo> serverList;
    private ImageView backImage;

    private SmartManager getManager() {
        return SmartManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stblist);
        initView();
    }

    @Override
    public void onDestroy() {
        // Clears queued refreshes so no delayed message rebuilds the adapter after the activity is
        // gone.
        refreshHandler.removeCallbacksAndMessages(null);
        getManager().unregisterConnectListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the refresh loop on each return to the foreground; the handler clears pending
        // messages first, so repeated resumes still leave one refresh queued.
        refreshHandler.sendEmptyMessage(REFRESH_WHAT);
    }

    // Refreshes the server list every 5 seconds while the activity is alive
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_WHAT:
                    // Dropping any queued refresh before scheduling the next keeps exactly one
                    // pending, so an extra trigger from onResume does not speed the cycle up.
                    removeCallbacksAndMessages(null);
                    serverList = cloneServerList();
                    adapter.setListServer(serverList);
                    adapter.notifyDataSetChanged();
                    sendEmptyMessageDelayed(REFRESH_WHAT, 5 * 1000);
                    break;
            }
        }

    };

    private void initView() {
        noStbView = this.findViewById(R.id.stblist_tv_nostb);
        listView = this.findViewById(R.id.stb_act_listview);
        backImage = this.findViewById(R.id.my_stb_list_back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The list must exist before the adapter, which is constructed with it.
        serverList = cloneServerList();
        adapter = new ServerListAdapter(this, serverList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        SmartManager.getInstance().registerConnectListener(this);
        getManager().setSearchCallback(this);
    }

    /**
     * Builds a new list from clone() of each manager entry, so the adapter's list is a separate
     * list from the one the manager holds.
     */
    private List<ServerInfo> cloneServerList() {
        List<ServerInfo> asList = new ArrayList<ServerInfo>();
        List<ServerInfo> list = getManager().getServerList();
        for (ServerInfo info : list) {
            asList.add((ServerInfo)info.clone());
        }
        return asList;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
            List<ServerInfo> listServer = adapter.getListServer();
            if (listServer == null || listServer.size() == 0) {
                return;
            }
            // The position indexes the adapter's current list; the empty check above keeps get
            // from running on an empty list.
            ServerInfo serverInfo = adapter.getListServer().get(position);
            Connection connectedInfo = findConnectedInfo();
            // A tap on the box whose IP equals the first active connection's IP disconnects; a tap
            // on any other box starts a connection.
            if (getManager().isConnect() && connectedInfo != null
                    && connectedInfo.getIp().equals(serverInfo.getIp())) {
                getManager().disconnect();
                adapter.notifyDataSetChanged();
            } else {
                getManager().connect(serverInfo);
                // Taps are ignored until the connect fails, so a second connect cannot start while
                // this one is pending.
                listView.setOnItemClickListener(null);
            }
        }
    };

    /**
     * Returns the first connection from the manager's set, or null when the set is empty; with
     * several connections the one returned follows the set's iteration order.
     */
    private Connection findConnectedInfo() {
        Set<Connection> connectInfo = getManager().getConnectInfo();
        if (connectInfo.size() > 0)
            return connectInfo.iterator().next();
        return null;
    }

    @Override
    public void onSearchResultChanged() {
    }

    @Override
    public void onSTBConnect(Connection connectInfo) {
        if (!AppConfig.protocolLocked) {
            // Unless the protocol is locked, connection version decides the flag: version 2 gives
            // true, version 1 gives false.
            if (connectInfo.getVersion() > 1) {
                AppConfig.useNewProtocol = true;
            } else {
                AppConfig.useNewProtocol = false;
            }
        }
        getManager().setPushType(PushType.LOCAL);
        startActivity(new Intent(this, RemoteControlActivity.class));
        // Finishing removes the list from the back stack, so leaving the remote control does not
        // return here.
        finish();
    }

    @Override
    public void onSTBConnectError(Exception e) {
        if (!AppConfig.protocolLocked) {
            AppConfig.useNewProtocol = true;
        }
        getManager().setPushType(PushType.NONE);
        // Restores the tap handler removed in onItemClick so the user can pick a box again.
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onSTBDisconnect(Connection connectInfo) {
        if (!AppConfig.protocolLocked) {
            AppConfig.useNewProtocol = true;
        }
        getManager().setPushType(PushType.NONE);
    }
}
