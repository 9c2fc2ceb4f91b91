// The start command's session (mvn -q test-compile exec:java): Robolectric stands for the phone,
// CardReader for the reader in the jack. Reads one action a line from standard input and prints
// the screen after each.
package com.bbpos.swiper.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwiperHost {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(SwiperHost.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void session() throws Exception {
		Phone phone = new Phone();
		if (Boolean.getBoolean("upload.off")) {
			phone.uploads.stop();
		}
		System.out.println("Upload service stand-in " + (Boolean.getBoolean("upload.off") ? "stopped" : "saving to " + phone.uploads.folder));
		System.out.println("Swiper on the phone. Actions: " + Phone.ACTIONS);
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			System.out.println("> " + line);
			String screen = phone.act(line);
			if (screen == null) {
				break;
			}
			System.out.print(screen);
		}
	}
}
