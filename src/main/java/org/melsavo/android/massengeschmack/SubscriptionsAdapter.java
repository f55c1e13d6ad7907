/*
 * Feeds an expandable list whose groups are subscriptions and whose children are the Magazin
 * entries of a group, minus the first two. The subscription list is static and outlives each
 * adapter. The first adapter seeds it with a latest-videos entry of id -1, and update asks the
 * backend for magazines only while that entry stands alone. onDataReady appends the answer and
 * notifies the observers registered on this instance.
 */
package org.melsavo.android.massengeschmack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.melsavo.android.massengeschmack.backend.IBackend;
import org.melsavo.android.massengeschmack.json.Magazin;

/* handles magazine subscriptions */
class SubscriptionsAdapter implements ExpandableListAdapter, IBackend.Callback
{
    private static final String TAG = SubscriptionsAdapter.class.getSimpleName();
    /**
     * Shared by all instances, so a new adapter, e.g. after a rotation, shows the subscriptions
     * already fetched without another request.
     */
    private static ArrayList<Subscription> items = new ArrayList<Subscription>();
    private ArrayList<DataSetObserver> observers;
    // the parent view
    private Context ctx = null;

    public SubscriptionsAdapter(Context ctx)
    {
        observers = new ArrayList<DataSetObserver>();
        this.ctx = ctx;
        // Seeds only an empty list, so the starter entry is added once per process and stays at
        // index 0.
        if(items.size() == 0) {
            Log.i(TAG,"empty subscription list, adding default starter value");
            items.add(new Subscription(-1, ctx.getText(R.string.latestVideos).toString()));
        }
    }

    public void update()
    {
        // More than one entry means the backend has already answered, since only the starter entry
        // exists before that.
        if(items.size() > 1) {
            Log.i(TAG, "skipping update, subscriptions already retrieved");
        } else {
            Log.i(TAG, "updating subscriptions");
            MainActivity.getBackend(ctx).getMagazines(this);
        }
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver)
    {
        observers.add(dataSetObserver);
    }
    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
    {
        try {
            observers.remove(dataSetObserver);
        } catch(Exception e) {
            // ignore errors
        }
    }

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
        Magazin m = items.get(groupPosition).getMagazin();
        // Subscriptions built from an id and a title, like the starter entry, have no Magazin and
        // so no children.
        if(m == null)
            return 0;

        int count = m.mags.size();

        // the first two entries are not shown as children
        if(count > 1) {
		    // E.g. 5 mags give 3 children, taken from mags 2 to 4; 2 mags give 0, and 0 or 1 mags
		    // fall to the else branch, which also gives 0.
		    return m.mags.size() - 2;
        } else {
            return 0;
        }
	}

    @Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Magazin m = items.get(groupPosition).getMagazin();
        if(m == null) {
            return null;
        }

        // Child position 0 maps to mags index 2, matching the two entries left out in
        // getChildrenCount.
        if(m.mags.size() > 1) {
            // skip the first two entries
            return m.mags.get(childPosition + 2);
        } else {
            return null;
        }
	}

	@Override
	public long getGroupId(int groupPosition) {
		return items.get(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
    {
        // E.g. group 3, child 7 gives 3007; ids stay distinct as long as a group has fewer than
        // 1000 children.
        return groupPosition * 1000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Subscription s = items.get(groupPosition);
		View rowView;
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.subscription_item, parent, false);
		} else {
			rowView = convertView;
		}

		TextView tt = (TextView) rowView.findViewById(R.id.title);
		tt.setText(s.getTitle());

		return rowView;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.subscription_item_child, parent, false);
		} else {
			rowView = convertView;
		}

		TextView tt = (TextView) rowView.findViewById(R.id.title);
		// Goes through getChild so the same two-entry offset applies to the title shown.
		Magazin s = (Magazin)getChild(groupPosition, childPosition);
		tt.setText(s.title);

		return rowView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	/**
	 * Appends rather than replaces, so the starter entry stays first and the fetched subscriptions
	 * follow it in the order the backend gives.
	 */
	@Override
	public void onDataReady(Object data) {
        // XXX: make thread-safe
        items.addAll((ArrayList<Subscription>)data);

        // notify observers
        for(DataSetObserver o: observers)
            o.onChanged();
	}
}
