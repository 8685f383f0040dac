/*
 * Sets up process-wide services when the app starts and keeps state shared by the rest of the app.
 * onCreate publishes the instance for getInstance and configures the image loader, the download
 * pool, client info, the Facebook SDK and offline task settings. It then starts DLNA discovery by
 * binding the UPnP service. The inner DlnaRegistryListener keeps remoteDevices in step with the
 * MediaRenderer devices seen on the network, and screens read that list and connectedDevice
 * through the getters.
 */
package cn.drarito.mobile.tv;

import android.content.Context;
import android.content.Intent;

import memcache.SizeLimitedMemoryCache;

import app.dialog.ClientInfo;
import cn.drarito.dlna.manager.DLNAManager;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.mobile.tv.model.RemoteDevice;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.jaldelio.playProxy.OfflineTaskManager;

import diskcache.CacheFileNameGenerator;

import java.util.ArrayList;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

import download.DownloadThread;

public class Application extends android.app.Application {
    /**
     * Set only in onCreate, so getInstance returns null if it is called before the application
     * object has been created.
     */
    private static Application instance;
    public static boolean initialized;
    public static boolean isDownloading;
    /**
     * Holds only discovered MediaRenderer devices; DlnaRegistryListener adds and removes them.
     */
    private ArrayList<RemoteDevice> remoteDevices = new ArrayList();
    private DLNAManager dlnaManager;
    /**
     * Builds the global image loader configuration from the application context; ImageLoader must
     * be initialised this way before any display call can use it.
     */
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new CacheFileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .memoryCacheExtraOptions(240, 320)
                .threadPoolSize(3)
                .threadPriority(4)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new SizeLimitedMemoryCache(1024*1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();
        ImageLoader.getInstance().init(config);
    }

    public synchronized static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code run by the initialisers below already gets a non-null
        // getInstance().
        instance = this;

        //初始化客户端使用的各类资源
        initImageLoader(getApplicationContext());
        DownloadThread.initThreadPool(50);
        ClientInfo.init(this);

        Logger.d("itvapp", "===mpt init facebook");
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);
        //dlna初始化
        dlnaManager = new DLNAManager(this,new DlnaRegistryListener());
        dlnaManager.initConnection();
        // BIND_AUTO_CREATE starts the UPnP service if it is not running; the connection object
        // comes from the DLNA manager created just above, so the manager must exist before
        // binding.
        bindService(new Intent(this, AndroidUpnpServiceImpl.class),
                dlnaManager.getServiceConnection(), Context.BIND_AUTO_CREATE);
        OfflineTaskManager.setSettings(this, false, 1024*1024);

    }

    public DLNAManager getDlnaManager() {
        return dlnaManager;
    }

    public class DlnaRegistryListener extends DefaultRegistryListener {

        @Override
        public void deviceAdded(Registry registry, Device device) {
            super.deviceAdded(registry, device);
            String deviceType = device.getType().getType();
            if ("MediaRenderer".equals(deviceType)) {
                RemoteDevice remoteDevice = new RemoteDevice(device);
                // The duplicate check, like the removal below, depends on how RemoteDevice defines
                // equality, because a fresh wrapper is built for each lookup.
                if (!remoteDevices.contains(remoteDevice)) {
                    Logger.d("itvapp.DLNA","remoteDevices.add");
                    remoteDevices.add(new RemoteDevice(device));
                }
            }
        }

        @Override
        public void deviceRemoved(Registry registry, Device device) {
            super.deviceRemoved(registry, device);
            String deviceType = device.getType().getType();
            if ("MediaRenderer".equals(deviceType)) {
                Logger.d("itvapp.DLNA","remoteDevices.remove");
                // Removes by a new wrapper object, so an entry goes only if an equal RemoteDevice
                // is in the list; an unknown device leaves the list unchanged.
                remoteDevices.remove(new RemoteDevice(device));
            }
        }

    }

    /**
     * Device set by other code through setConnectedDevice; null until then.
     */
    private RemoteDevice connectedDevice;
    public void setConnectedDevice(RemoteDevice connectedDevice) {
        this.connectedDevice = connectedDevice;
    }
    public RemoteDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals, and any
     * change they make alters the shared list.
     */
    public ArrayList<RemoteDevice> getRemoteDevices() {
        return remoteDevices;
    }
}
