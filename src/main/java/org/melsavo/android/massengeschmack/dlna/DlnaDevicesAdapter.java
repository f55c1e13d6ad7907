/*
 * Keeps the list of playback targets shown in a device picker and renders each as one inflated row
 * showing its name. Entries are DeviceItem values that either wrap a discovered remote device with
 * its transport service or stand for a label-only local entry. addDevice and removeDevice go
 * through equals, which matches remote devices by UDN ignoring case, so the same device seen again
 * is not listed twice. Each real change calls notifyDataSetChanged so attached list views redraw.
 */
package org.melsavo.android.massengeschmack.dlna;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.melsavo.android.massengeschmack.R;

public class DlnaDevicesAdapter extends BaseAdapter
{
	
    /**
     * Insertion order is display order; positions passed to getView and getItem index straight
     * into this list.
     */
    private ArrayList<DeviceItem> items = new ArrayList<DeviceItem>();
    /**
     * Fetched lazily from the first parent's context in getView and reused for later rows.
     */
    private LayoutInflater inflater = null;

	public void addDevice(DeviceItem dev)
	{
		// contains uses DeviceItem.equals, so a re-announced device with the same UDN is ignored,
		// while two separate label-only items never match and both get added.
		if (!items.contains(dev)) {
			items.add(dev);
			notifyDataSetChanged();
		}
	}

	public void removeDevice(DeviceItem dev)
	{
		if (items.contains(dev)) {
			items.remove(dev);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
        return items.size();
    }

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0; hasStableIds returns false, so list views do not treat ids as
		// stable.
		return 0;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DeviceItem dev = (DeviceItem)getItem(position);
		View view;
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
		    view = inflater.inflate(R.layout.dlna_devices_adapter_item, null);
		} else {
			view = convertView;
		}
		TextView txt = (TextView) view.findViewById(R.id.dlna_devices_adapter_item_title);
		txt.setText(dev.getFriendlyName());
		return view;
	}

	/**
	 * Linear scan by equals, returning the index of the first match; when nothing matches it also
	 * returns 0, the same value as a match at the head.
	 */
	public int getItemPosition(DeviceItem dev)
	{
		int index = 0;
		for (DeviceItem item : items) {
			if (item.equals(dev)) {
				return index;
			}
			index++;
		}
		return 0;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	public static class DeviceItem implements Comparable<DeviceItem>
	{

		@SuppressWarnings ("unused")
		private static final String TAG = DeviceItem.class.getSimpleName();

		private RemoteDevice remoteDevice = null;
		private RemoteService remoteService = null;
		private String friendlyName = "";
		
		public DeviceItem(String friendlyName) {
			this.friendlyName = friendlyName;
			remoteDevice = null;
			remoteService = null;
		}

		public DeviceItem(RemoteDevice dev, RemoteService svc) {
			remoteDevice = dev;
			remoteService = svc;
			// A null or blank friendly name is replaced by the device's display string.
			friendlyName = dev.getDetails().getFriendlyName();
			if (friendlyName == null || friendlyName.trim().length() == 0) {
				friendlyName = dev.getDisplayString();
			}
		}

		public RemoteDevice getRemoteDevice()
		{
			return remoteDevice;
		}
		
		public RemoteService getRemoteService()
		{
			return remoteService;
		}

		public String getFriendlyName()
		{
			return friendlyName;
		}

		@Override
		public int compareTo(DeviceItem another)
		{
			// An item equals itself. Other items without a remote device always compare as less,
			// even against each other, so equals never matches them. Remote devices are ordered
			// by UDN, ignoring case.
			return another == this ? 0 : getRemoteDevice() == null ? -1 : another.getRemoteDevice() == null ? 1 : getRemoteDevice().getIdentity().getUdn().toString().compareToIgnoreCase(another.getRemoteDevice().getIdentity().getUdn().toString());
		}

		@Override
		public boolean equals(Object o) {
	        boolean equal = false;
	        if (o != null) {
	            // Only objects of exactly this class go through compareTo; any other object falls
	            // back to Object's identity check.
	            if (o.getClass() == getClass()) {
		        	equal = this.compareTo((DeviceItem)o) == 0;
	            }
	            else {
                    equal = super.equals(o);
	            }
	        }
	        return equal;
		}
	}

}
