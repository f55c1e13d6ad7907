package org.melsavo.android.massengeschmack;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * Navigation drawer listing the subscriptions. Choosing an entry hands it to the activity through
 * {@link NavigationDrawerCallbacks}.
 */
public class NavigationDrawerFragment extends Fragment {

	private NavigationDrawerCallbacks mCallbacks;
	private SubscriptionsAdapter mAdapter;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(Subscription selectedMagazine);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ExpandableListView listView = (ExpandableListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		mAdapter = new SubscriptionsAdapter(getActivity());
		listView.setAdapter(mAdapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				selectItem((Subscription) mAdapter.getGroup(groupPosition), true);
				return true;
			}
		});
		return listView;
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void updateSubscriptions() {
		mAdapter.update();
	}

	/**
	 * Selects the given subscription, or the first entry (the latest videos) for null.
	 */
	public void selectItem(Subscription selectedMagazine, boolean closeDrawer) {
		if (selectedMagazine == null) {
			selectedMagazine = (Subscription) mAdapter.getGroup(0);
		}
		if (closeDrawer && mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(selectedMagazine);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
}
