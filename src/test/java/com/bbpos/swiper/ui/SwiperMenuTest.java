package com.bbpos.swiper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwiperMenuTest {

	@Test
	public void opensWithItsThreeButtons() {
		SwiperMenu menu = Robolectric.buildActivity(SwiperMenu.class).setup().get();
		assertEquals("Is Swiper Here", ((Button) menu.findViewById(R.id.isSwiperHereButton)).getText().toString());
		assertEquals("Start Swipe", ((Button) menu.findViewById(R.id.swipeButton)).getText().toString());
		assertEquals("Get KSN", ((Button) menu.findViewById(R.id.getKsnButton)).getText().toString());
		assertTrue(menu.findViewById(R.id.getKsnButton).isEnabled());
	}
}
