/*
 * Shows the preference screen from R.xml.main_preferences and keeps each preference's summary
 * showing its current value. onCreate loads the screen, registers the fragment as a
 * shared-preference listener and fills in the summaries. Every change re-runs updateSummaries over
 * all stored values, and onDestroy unregisters the listener.
 */
package org.melsavo.android.massengeschmack;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class MainPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set through setContext before onCreate, because the boolean summaries read their strings
	 * from it. A fragment that the system builds again (e.g. after a rotation) takes its activity.
	 */
	Context context;
	
	public MainPreferencesFragment setContext(Context context) {
		this.context = context;
		return this;
	}
	
	/* updates the summaries of the known preferences to reflect their current values */
	private void updateSummaries(SharedPreferences prefs) {
		PreferenceManager pm = this.getPreferenceManager();
		
		// Only keys that have a stored value are visited, so a preference that was never saved
		// keeps the summary from its XML. The case is chosen by the title resource, not by the
		// key.
		for (String key: prefs.getAll().keySet()) {
			Preference p = pm.findPreference(key);
			if (p != null) {
				int id = p.getTitleRes();
				
				switch(id) {
				case R.string.password:
					// The regex "." matches each character, so a stored "abc" shows as "***".
					p.setSummary(prefs.getString(key, "").replaceAll(".", "*"));
					break;
				case R.string.username:
					p.setSummary(prefs.getString(key, ""));
					break;
				case R.string.dlna_support:
					if (prefs.getBoolean(key, true))
						p.setSummary(context.getString(R.string.dlna_play_enabled));
					else
						p.setSummary(context.getString(R.string.dlna_play_disabled));
					break;
				case R.string.alternate_video_player:
					if (prefs.getBoolean(key, true))
						p.setSummary(context.getString(R.string.use_alternate_player));
					else
						p.setSummary(context.getString(R.string.use_opengl_player));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (context == null)
			context = getActivity();
		addPreferencesFromResource(R.xml.main_preferences);
		SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
		// The listener is registered with the fragment's own preference manager. onDestroy removes
		// it before super.onDestroy, so later changes no longer call into the destroyed fragment.
		prefs.registerOnSharedPreferenceChangeListener(this);
		updateSummaries(prefs);
	}

	@Override
	public void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Rebuilds all summaries, not only the one for the changed key.
		updateSummaries(sharedPreferences);		
	}
}
