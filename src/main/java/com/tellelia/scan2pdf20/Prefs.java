/*
 * Shows the settings screen built from the prefs XML resource; the values chosen are kept in the
 * default shared preferences, where capture screens read them.
 */
package com.tellelia.scan2pdf20;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings the capture screens read from the default preferences: PrefQual, PrefFlash,
 * PrefNoRotate and PrefGalaxy.
 */
public class Prefs extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
