/*
 * Connects an activity to a UPnP control point and keeps a DlnaDevicesAdapter filled with
 * renderers that offer an AVTransport service. onCreate seeds the adapter with a local entry,
 * builds the registry listener and binds the Android UPnP service. Once bound, the connection
 * callback registers that listener and starts a search, and discovery events add or remove adapter
 * rows on the UI thread. play sends SetAVTransportURI and sends Play only after that succeeds.
 * onDestroy detaches the listener and unbinds, so it belongs after onCreate, and play needs the
 * service connected because it reads upnpService.
 */
package org.melsavo.android.massengeschmack.dlna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.message.header.UDAServiceTypeHeader;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.seamless.util.logging.LoggingUtil;
import org.melsavo.android.massengeschmack.R;

public class DlnaSubsystem
{
	
    private static final String TAG = DlnaSubsystem.class.getSimpleName();
    
    /**
     * Null until onServiceConnected runs and again after a disconnect; play and onDestroy both
     * read it.
     */
    private AndroidUpnpService upnpService;

    private Button button;
    
    private RemoteService remoteService = null;

    
    /**
     * Created with the subsystem and handed out by getDlnaDevicesAdapter, so the UI can attach it
     * before any device is found.
     */
    private DlnaDevicesAdapter dlnaDevicesAdapter = new DlnaDevicesAdapter();

    /**
     * Built in onCreate before the bind call, so it is already set by the time onServiceConnected
     * registers it.
     */
    private RegistryListener dlnaRegistryListener = null;
	
    private Activity parentActivity = null;

	public DlnaSubsystem(Activity parentActivity)
	{
		super();
		
		this.parentActivity = parentActivity;

	}

	/**
	 * Chains two actions against svc: first the transport URI with DIDL-Lite metadata, then Play
	 * from inside the first one's success callback, so a renderer is only told to play after it
	 * accepted the URI. Failures of either step are only logged.
	 */
	public void play(final RemoteService svc, final String url)
	{
		
		// The URL is embedded in DIDL-Lite metadata and must be XML-escaped there
		ActionCallback setAVTransportURIAction = new SetAVTransportURI(svc, url, String.format(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:sec=\"http://www.sec.co.kr/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
				"<item id=\"f-0\" parentID=\"0\" restricted=\"0\">" +
					"<dc:title>Video</dc:title>" +
					"<dc:creator>vGet</dc:creator>" +
					"<upnp:class>object.item.videoItem</upnp:class>" +
					"<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\" " +
					  "sec:URIType=\"public\">%s</res>" +
				"</item>" +
			"</DIDL-Lite>", url == null ? null : TextUtils.htmlEncode(url))) {
	
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
			{
				Log.i(TAG, "failure setAVTransportURIAction");
			}
	
			@Override
			public void success(ActionInvocation invocation)
			{
				super.success(invocation);
				
				Log.i(TAG, "success setAVTransportURIAction");
	
				ActionCallback playCallback = new Play(svc)
				{
	
					@Override
			        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg)
					{
						Log.i(TAG, "failure Play: " + defaultMsg);
					}
				};
				
				// Each callback needs a control point before run(); upnpService is read again
				// here, at the moment the first action succeeds.
				playCallback.setControlPoint(upnpService.getControlPoint());
				playCallback.run();
			}
		};		
	
		setAVTransportURIAction.setControlPoint(upnpService.getControlPoint());
		// Calling run() directly performs the action on the calling thread instead of handing it
		// to the control point's executor.
		setAVTransportURIAction.run();
	}
	
    public void onDestroy()
    {
    	// The listener is only attached once the service has connected, so removal is skipped
    	// otherwise.
    	if (upnpService != null) {
   			upnpService.getRegistry().removeListener(dlnaRegistryListener);
   		}
       	// Unbinds through the application context, the same context onCreate used for bindService.
       	parentActivity.getApplicationContext().unbindService(serviceConnection);
    }
    
	public void onCreate()
	{
		
		// The isEmpty check keeps repeat onCreate calls from adding a second local entry, since
		// label-only items never compare equal and addDevice's contains check would not catch one.
		if (dlnaDevicesAdapter.isEmpty()) {
			dlnaDevicesAdapter.addDevice(new DlnaDevicesAdapter.DeviceItem(parentActivity.getString(R.string.localDevice)));
		}
		
		// Fix the logging integration between java.util.logging and Android internal logging
        LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());

		// Registry callbacks can arrive on the service's own threads, so every adapter change
		// below is posted with runOnUiThread.
		dlnaRegistryListener = new RegistryListener()
		{
		
		    @Override
		    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
		    {
		    }
		
		    @Override
		    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex)
		    {
		    }
		
		    @Override
		    public void remoteDeviceAdded(Registry registry, RemoteDevice device)
		    {
				Log.i(TAG, "conn: " + device.getDisplayString());
				// Only the first service whose type is AVTransport, ignoring case, is kept; a
				// device without one is not listed.
				for (RemoteService svc : device.getServices()) {
					if ("AVTransport".equalsIgnoreCase(svc.getServiceType().getType())) {
						final DlnaDevicesAdapter.DeviceItem myDevice = new DlnaDevicesAdapter.DeviceItem(device, svc);
						parentActivity.runOnUiThread(
							new Runnable() {
								@Override public void run() {
									dlnaDevicesAdapter.addDevice(myDevice);
								}
							}
						);
						break;
					}
				}
		    }
		
		    @Override
		    public void remoteDeviceUpdated(Registry registry, RemoteDevice device)
		    {
				// Updates reuse addDevice: a device already listed matches by UDN and is left
				// unchanged, while one missing before is added now.
				Log.i(TAG, "update: " + device.getDisplayString());
				for (RemoteService svc : device.getServices()) {
					if ("AVTransport".equalsIgnoreCase(svc.getServiceType().getType())) {
						final DlnaDevicesAdapter.DeviceItem myDevice = new DlnaDevicesAdapter.DeviceItem(device, svc);
						parentActivity.runOnUiThread(
							new Runnable() {
								@Override public void run() {
									dlnaDevicesAdapter.addDevice(myDevice);
								}
							}
						);
						break;
					}
				}
		    }
		
		    @Override
		    public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
		    {
				Log.i(TAG, "remove: " + device.getDisplayString());
				// Built without a service only as a lookup key; removeDevice finds the listed item
				// by UDN through equals.
				final DlnaDevicesAdapter.DeviceItem myDevice = new DlnaDevicesAdapter.DeviceItem(device, null);
				parentActivity.runOnUiThread(
					new Runnable() {
						@Override public void run() {
							dlnaDevicesAdapter.removeDevice(myDevice);
						}
					}
				);
		    }
		
		    @Override
		    public void localDeviceAdded(Registry registry, LocalDevice device)
		    {
		    }
		
		    @Override
		    public void localDeviceRemoved(Registry registry, LocalDevice device)
		    {
		    }
		
		    @Override
		    public void beforeShutdown(Registry registry)
		    {
		    }
		
		    @Override
		    public void afterShutdown()
		    { 
		    }
		    
		};
		
		// BIND_AUTO_CREATE starts the service if it is not running; the result arrives in
		// serviceConnection.
		parentActivity.getApplicationContext().bindService(new Intent(parentActivity, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);

	}

    /**
     * The field initializer runs at construction, so this object exists before onCreate passes it
     * to bindService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
			Log.i(TAG, "service connected");
			// The binder gives access to the registry and control point. The listener is added
			// before the search below so that replies reach it, and the search's 5 is its maximum
			// wait in seconds.
			upnpService = (AndroidUpnpService) service;

            // Get ready for future device advertisements
            upnpService.getRegistry().addListener(dlnaRegistryListener);

            // Search asynchronously for devices offering AVTransport
            upnpService.getControlPoint().search(
				new UDAServiceTypeHeader(new UDAServiceType("AVTransport")), 5
           	);
                 
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // After this, onDestroy skips listener removal.
            upnpService = null;
        }
    };

	/**
	 * Returns the same adapter instance for the subsystem's whole lifetime.
	 */
	public DlnaDevicesAdapter getDlnaDevicesAdapter()
	{
		return dlnaDevicesAdapter;
	}

}
