/*
 * Checks that SwiperController rejects calls outside their states. With the reader plugged in,
 * startSwiper moves the controller to recording, where each start call throws
 * IllegalStateException, and stopSwiper returns it to idle. A second test hands a reader status to
 * a handler that has no state machine.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.Message;

import com.bbpos.swiper.host.CardReader;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controller refuses calls that its state machine would ignore; SwiperMenu shows them as "Invalid state". */
@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {

	@Test
	public void callsOutsideTheirStatesThrow() {
		Application app = RuntimeEnvironment.getApplication();
		// The reader is plugged in first, and the test then expects startSwiper to reach
		// STATE_RECORDING.
		new CardReader(app).plug(CardReader.Jack.READER);
		SwiperController.SwiperStateChangedListener listener = (SwiperController.SwiperStateChangedListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { SwiperController.SwiperStateChangedListener.class }, (proxy, method, args) -> null);
		SwiperController controller = new SwiperController(app, listener);
		controller.startSwiper();
		assertEquals(SwiperController.SwiperControllerState.STATE_RECORDING, controller.getSwiperState());
		assertThrows(IllegalStateException.class, controller::getSwiperKsn);
		assertThrows(IllegalStateException.class, controller::startSwiper);
		assertThrows(IllegalStateException.class, controller::isSwiperHere);
		controller.stopSwiper();
		assertEquals(SwiperController.SwiperControllerState.STATE_IDLE, controller.getSwiperState());
		controller.deleteSwiper();
	}

	@Test
	public void aReaderStatusAfterTheStateMachineIsGoneIsDropped() {
		// The handler holds the state machine weakly: a collected one reads as null.
		new SwiperStateMachine.MessageHandler(null).handleMessage(Message.obtain(null, 2, AudioSwiperReader.ReadStatus.DECODE_KSN_SUCCESS.ordinal(), 0));
	}
}
