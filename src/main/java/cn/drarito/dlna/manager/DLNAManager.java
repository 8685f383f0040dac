package cn.drarito.dlna.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.drarito.dlna.callback.DlnaPositionCallback;
import cn.drarito.dlna.utils.DlnaUtils;
import cn.drarito.framework.base.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.RegistryListener;

/**
 * The app's DLNA control over the bound UPnP service: finds renderers (reported to the registry
 * listener) and drives one renderer's AVTransport and RenderingControl services. While a pushed
 * item plays, the renderer's position is polled once a second for the position callback.
 */
public class DLNAManager {
    private static final String TAG = "itvapp.DLNA";
    private static final String AV_TRANSPORT = "AVTransport";
    private static final String RENDERING_CONTROL = "RenderingControl";
    private static final int POSITION_INTERVAL_MS = 1000;

    private final RegistryListener registryListener;
    private ServiceConnection serviceConnection;
    /**
     * The service in use; cleared by setUpnpService(null) while the binding itself stays.
     */
    private AndroidUpnpService mUpnpService;
    /**
     * The last binder the system handed over, kept so initConnection can take it up again.
     */
    private AndroidUpnpService boundService;
    private Timer positionLooper;

    public DLNAManager(Context context, RegistryListener registryListener) {
        this.registryListener = registryListener;
    }

    /**
     * The first call creates the connection to bind the UPnP service with. Later calls take the
     * bound service up again and search the network anew.
     */
    public void initConnection() {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Logger.d(TAG, "upnp service connected");
                    boundService = service instanceof AndroidUpnpService ? (AndroidUpnpService) service : null;
                    attachService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.d(TAG, "upnp service disconnected");
                    boundService = null;
                    setUpnpService(null);
                }
            };
        } else {
            attachService();
        }
    }

    private void attachService() {
        if (boundService != null) {
            setUpnpService(boundService);
            boundService.getControlPoint().search();
        }
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public AndroidUpnpService getmUpnpService() {
        return mUpnpService;
    }

    /**
     * The registry listener moves from the old service's registry to the new one's.
     */
    public void setUpnpService(AndroidUpnpService upnpService) {
        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeListener(registryListener);
        }
        mUpnpService = upnpService;
        if (upnpService != null) {
            upnpService.getRegistry().addListener(registryListener);
        }
    }

    /**
     * The control point of the bound service, also while setUpnpService(null) has cleared the
     * service in use; null before the service is bound.
     */
    public ControlPoint getControlPoint() {
        AndroidUpnpService service = mUpnpService != null ? mUpnpService : boundService;
        return service == null ? null : service.getControlPoint();
    }

    /**
     * Loads the URL on the renderer and starts it; once it plays, its position is polled for the
     * callback.
     */
    public void playRemoteUrl(final Device device, String url, String metaData, final DlnaPositionCallback callback) {
        releasePositionLooper();
        ActionInvocation setUri = createInvocation(device, AV_TRANSPORT, "SetAVTransportURI");
        if (setUri == null) {
            return;
        }
        setUri.setInput("InstanceID", 0).setInput("CurrentURI", url).setInput("CurrentURIMetaData", metaData);
        execute(new ActionCallback(setUri) {
            @Override
            public void success(ActionInvocation invocation) {
                ActionInvocation play = createInvocation(device, AV_TRANSPORT, "Play");
                if (play == null) {
                    return;
                }
                play.setInput("InstanceID", 0).setInput("Speed", 1);
                execute(new LoggingCallback(play) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        startPositionLooper(device, callback);
                    }
                });
            }

            @Override
            public void failure(ActionInvocation invocation, String defaultMsg) {
                Logger.e(TAG, "SetAVTransportURI failed: " + defaultMsg);
            }
        });
    }

    public void stop(Device device) {
        releasePositionLooper();
        ActionInvocation stop = createInvocation(device, AV_TRANSPORT, "Stop");
        if (stop != null) {
            stop.setInput("InstanceID", 0);
            execute(new LoggingCallback(stop));
        }
    }

    /**
     * Seeks to the given position in seconds.
     */
    public void seek(int position, Device device) {
        ActionInvocation seek = createInvocation(device, AV_TRANSPORT, "Seek");
        if (seek != null) {
            seek.setInput("InstanceID", 0).setInput("Unit", "REL_TIME").setInput("Target", DlnaUtils.formatTime(position));
            execute(new LoggingCallback(seek));
        }
    }

    public void changeVolume(int volume, Device device) {
        ActionInvocation setVolume = createInvocation(device, RENDERING_CONTROL, "SetVolume");
        if (setVolume != null) {
            setVolume.setInput("InstanceID", 0).setInput("Channel", "Master").setInput("DesiredVolume", volume);
            execute(new LoggingCallback(setVolume));
        }
    }

    public synchronized void releasePositionLooper() {
        if (positionLooper != null) {
            positionLooper.cancel();
            positionLooper = null;
        }
    }

    private synchronized void startPositionLooper(final Device device, final DlnaPositionCallback callback) {
        releasePositionLooper();
        final Timer looper = new Timer("DlnaPosition", true);
        positionLooper = looper;
        looper.schedule(new TimerTask() {
            @Override
            public void run() {
                ActionInvocation positionInfo = createInvocation(device, AV_TRANSPORT, "GetPositionInfo");
                if (positionInfo == null) {
                    return;
                }
                positionInfo.setInput("InstanceID", 0);
                execute(new LoggingCallback(positionInfo) {
                    @Override
                    public void success(ActionInvocation invocation) {
                        synchronized (DLNAManager.this) {
                            // A reply that arrives after the looper was released is dropped.
                            if (positionLooper != looper || callback == null) {
                                return;
                            }
                        }
                        int position = DlnaUtils.parseTime(invocation.getOutput("RelTime"));
                        int duration = DlnaUtils.parseTime(invocation.getOutput("TrackDuration"));
                        // The whole item is on the renderer's side, so all of it counts as available.
                        callback.onPositionFromDlna(position, duration, duration);
                    }
                });
            }
        }, 0, POSITION_INTERVAL_MS);
    }

    /**
     * Null (and logged) when no service is bound or the device lacks the service.
     */
    private ActionInvocation createInvocation(Device device, String serviceName, String action) {
        Service service = device == null ? null : device.findService(serviceName);
        if (service == null || getControlPoint() == null) {
            Logger.e(TAG, action + ": no " + serviceName + " service or no upnp service bound");
            return null;
        }
        return new ActionInvocation(service, action);
    }

    private void execute(ActionCallback callback) {
        ControlPoint controlPoint = getControlPoint();
        if (controlPoint != null) {
            controlPoint.execute(callback);
        }
    }

    private static class LoggingCallback extends ActionCallback {

        LoggingCallback(ActionInvocation invocation) {
            super(invocation);
        }

        @Override
        public void success(ActionInvocation invocation) {
            Logger.d(TAG, invocation.getActionName() + " done");
        }

        @Override
        public void failure(ActionInvocation invocation, String defaultMsg) {
            Logger.e(TAG, invocation.getActionName() + " failed: " + defaultMsg);
        }
    }
}
