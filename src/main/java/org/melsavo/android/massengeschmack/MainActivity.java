package org.melsavo.android.massengeschmack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Toast;

import org.melsavo.android.massengeschmack.backend.IBackend;
import org.melsavo.android.massengeschmack.backend.v1.Backend;
import org.melsavo.android.massengeschmack.dlna.DlnaDevicesAdapter;
import org.melsavo.android.massengeschmack.dlna.DlnaSubsystem;

/**
 * Main screen. It lists the videos of the subscription chosen in the navigation drawer, asks for
 * credentials when none are stored, and starts or stops DLNA according to the "enableDlna"
 * preference.
 */
public class MainActivity extends ActionBarActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Shared by all instances and created lazily by getBackend.
	 */
	private static IBackend backend = null;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private DlnaSubsystem dlnaSubsystem;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle = "";

	public DlnaDevicesAdapter.DeviceItem getPlayTargetDevice() {
		return playTargetDevice;
	}

	public DlnaSubsystem getDlnaSubsystem() {
		return dlnaSubsystem;
	}
	
	private SharedPreferences prefs = null;
	private boolean firstLaunch = true;
	private boolean loadAfterCredentialsUpdated = false;
	private DlnaDevicesAdapter.DeviceItem playTargetDevice = null;


	/** returns a IBackend instance, given a global application context */
	public static IBackend getBackend(Context ctx) {
		// Only the context from the first call is used; later arguments are ignored.
		if (backend == null) {
			backend = new Backend(ctx);
		}
		return backend;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FontsOverride.setDefaultFont(this, "MONOSPACE", "Lato-Medium.ttf");

		// With false, defaults are written only if they were never applied, so the user's values
		// are kept.
		PreferenceManager.setDefaultValues(this, R.xml.main_preferences, false);

		setContentView(R.layout.activity_main);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any preference change sets loadAfterCredentialsUpdated, so the next onResume reloads the
		// list and re-evaluates DLNA.
		prefs.registerOnSharedPreferenceChangeListener(this);

		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

	}

	protected void onResume() {
		super.onResume();

		// Blank or whitespace-only credentials count as missing. The first time, settings open; on
		// a later resume that still has none, the activity closes.
		if (prefs == null) {
			Log.e(TAG, "prefs == null");

		} else if (prefs.contains("mgUsername") == false
				|| prefs.contains("mgPassword") == false
				|| prefs.getString("mgUsername", "").trim().length() == 0
				|| prefs.getString("mgPassword", "").trim().length() == 0) {

			if (firstLaunch == true) {
				// no account info, open settings activity to obtain them
				firstLaunch = false;
				Toast.makeText(this, getText(R.string.accountNeeded),
						Toast.LENGTH_SHORT).show();
				mTitle = getTitle();
				Intent in = new Intent(this, SettingsActivity.class);
				startActivity(in);
				// ensure list is reloaded after returning from settings
				loadAfterCredentialsUpdated = true;
			} else {
				// no account info at a later launch time?
				finish();
			}

		} else {
			Log.i(TAG, "updating subscriptions");
			mNavigationDrawerFragment.updateSubscriptions();

			// The list is reloaded and DLNA re-evaluated only on first launch or after a
			// preference change, not on every resume.
			if (firstLaunch == true || loadAfterCredentialsUpdated == true) {
				firstLaunch = false;
				loadAfterCredentialsUpdated = false;

				// selects newest subscription
				Log.i(TAG, "selecting subscription 0");
				mNavigationDrawerFragment.selectItem(null, true);

				// start DLNA activities if configured
				if (prefs.getBoolean("enableDlna", true)) {
					// start new dlna backend if none is running already
					if (null == dlnaSubsystem) {
						final DlnaSubsystem newSubsystem = new DlnaSubsystem(this);
						dlnaSubsystem = newSubsystem;
						// DLNA startup runs off the UI thread so onResume does not block on it.
						new Thread(new Runnable() {
							@Override
							public void run() {
								newSubsystem.onCreate();
							}
						}).start();
					}
				} else {
					// stop old dlna backend if still active
					if (null != dlnaSubsystem) {
						dlnaSubsystem.onDestroy();
						dlnaSubsystem = null;
					}
					// remove devices selected as video cast target
					this.playTargetDevice = null;
				}

				// reload option menu, removing dlna button if required
				invalidateOptionsMenu();
			}
		}
	}

	public void onNavigationDrawerItemSelected(Subscription selectedMagazine) {
		if (selectedMagazine != null) {
			// update the main content by replacing fragments
			mTitle = selectedMagazine.getTitle();
			ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(mTitle);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager
					.beginTransaction()
					.replace(
							R.id.container,
							VideoListFragment.newInstance(selectedMagazine, this))
					.commit();
		}

	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	/**
	 * Handles the device selector menu item, which is shown only while "enableDlna" is set. With
	 * no target chosen yet, the first entry is preselected. It always returns true to consume the
	 * click.
	 */
	public boolean popupDlnaChooser(MenuItem v) {

		DlnaDevicesAdapter myAdapter = dlnaSubsystem.getDlnaDevicesAdapter();

		if (myAdapter != null) {

			// an adapter is present, we have an active DLNA backend
			// present: show the list

			final ListPopupWindow lpw = new ListPopupWindow(
					getApplicationContext());

			lpw.setAdapter(myAdapter);
			lpw.setAnchorView(findViewById(R.id.device_selector_button));
			lpw.setWidth(400);
			lpw.setModal(true);

			lpw.show();

			ListView lv = lpw.getListView();

			if (lv == null)
				Log.i(TAG, "lv == null");
			else {
				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				if (getPlayTargetDevice() == null) {
					lpw.setSelection(0);
				} else {
					lpw.setSelection(dlnaSubsystem.getDlnaDevicesAdapter().getItemPosition(getPlayTargetDevice()));
				}
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						lpw.setSelection(position);
						// The clicked device becomes the cast target returned by
						// getPlayTargetDevice.
						MainActivity.this.playTargetDevice = (DlnaDevicesAdapter.DeviceItem) parent
								.getAdapter().getItem(position);
						lpw.dismiss();
					}
				});
			}

		}

		return true;
	}

	  /**
	   * Depending on this.prefs.getBoolean("enableDlna", true), the
	   * R.id.device_selector_button button is shown/hidden.
	   */
	  private void setDlnaButtonVisibility(Menu menu) {
		  
		  MenuItem mi = menu.findItem(R.id.device_selector_button);
		  
		  if (mi != null) {
			if (this.prefs.getBoolean("enableDlna", true)) {
				mi.setVisible(true);
			} else {
				mi.setVisible(false);
			}
		  }
	  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While the drawer is open, the main menu is not inflated.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			
			setDlnaButtonVisibility(menu);
			
			return true;
		}
		
		boolean ret = super.onCreateOptionsMenu(menu);
		
		setDlnaButtonVisibility(menu);
		
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// User chose the "Settings" item, show the app settings UI...
		if (item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);

			return true;
		}

		// User chose not a menu item, hand over
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key triggers the reload, not only the credentials.
		loadAfterCredentialsUpdated = true;
	}
	
	/**
	 * Called when the activity is destroyed 
	 */
	  @Override
	  protected void onDestroy() {
	    super.onDestroy();
		// Stops DLNA with the activity, so a new instance starts its own subsystem.
		if (dlnaSubsystem != null) {
			dlnaSubsystem.onDestroy();
			dlnaSubsystem = null;
		}
	  }
}
