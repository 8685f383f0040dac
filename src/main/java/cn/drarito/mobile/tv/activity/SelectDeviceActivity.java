package cn.drarito.mobile.tv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.dialog.SmartManager;
import cn.drarito.framework.smart.api.ServerInfo;
import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.SelectDeviceAdapter;
import cn.drarito.mobile.tv.model.RemoteDevice;

/**
 * Picks where the player pushes to: the DLNA renderers the app has found, then the set-top boxes SmartManager found.
 * A renderer becomes the application's connected device; a box is connected through SmartManager. Either ends the
 * screen with RESULT_OK, which the player's controller takes as a finished selection.
 */
public class SelectDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        final Application application = (Application) getApplication();
        final List<RemoteDevice> devices = new ArrayList<>(application.getRemoteDevices());
        for (ServerInfo server : SmartManager.getInstance().getServerList()) {
            devices.add(new RemoteDevice(server));
        }
        RecyclerView list = findViewById(R.id.select_device_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        SelectDeviceAdapter adapter = new SelectDeviceAdapter(R.layout.item_select_device, devices);
        adapter.setOnItemClickListener((a, view, position) -> {
            RemoteDevice device = devices.get(position);
            device.setSelected(true);
            if (device.getType() == RemoteDevice.TYPE_DLNA) {
                application.setConnectedDevice(device);
            } else {
                application.setConnectedDevice(null);
                SmartManager.getInstance().connect(device.getServerInfo());
            }
            setResult(RESULT_OK);
            finish();
        });
        list.setAdapter(adapter);
        findViewById(R.id.select_device_back).setOnClickListener(v -> finish());
    }
}
