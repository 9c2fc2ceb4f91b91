package com.bbpos.swiper.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. SwiperMenu reads the values back when it returns.
 */
public class SwiperPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
