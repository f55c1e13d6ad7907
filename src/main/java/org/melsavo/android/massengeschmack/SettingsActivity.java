/*
 * Shows the settings screen by putting a MainPreferencesFragment, given this activity through
 * setContext, into the window's content view.
 */
package org.melsavo.android.massengeschmack;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the app settings in MainPreferencesFragment.
 */
public class SettingsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only on first creation, so a recreated activity keeps the fragment the manager restored.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new MainPreferencesFragment().setContext(this))
					.commit();
		}
	}
}
