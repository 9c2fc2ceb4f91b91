// Stand-in for the phone (Android is a host program): Robolectric runs the app, and this class
// does the host's part and the person's. It mounts external storage, launches SwiperMenu, starts
// and stops the services that the app asks for, installs the card reader stand-in, then carries
// out one action a line and shows the screen. The upload service stand-in runs beside it.
package com.bbpos.swiper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.bbpos.swiper.ui.R;
import com.bbpos.swiper.ui.SwiperMenu;
import com.bbpos.swiper.ui.SwiperPreferences;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class Phone {

	public static final String ACTIONS = "plug reader | plug headset | unplug | press here | press swipe | press ksn"
			+ " | card <hex> | ksn <hex> | wait <ms> | call | menu copy | menu send log | menu settings"
			+ " | set <key> <value> | back | quit";

	public final Application app = RuntimeEnvironment.getApplication();
	public final CardReader reader;
	public final UploadService uploads;
	public final SwiperMenu menu;
	private final ActivityController<SwiperMenu> menuController;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private ActivityController<SwiperPreferences> settings;
	private ShadowActivity.IntentForResult settingsRequest;
	private boolean closed;

	public Phone() {
		// External storage always reads as mounted here, while on a phone its state follows the
		// storage media.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		reader = new CardReader(app);
		try {
			uploads = new UploadService(Files.createTempDirectory("swiper-uploads").toFile());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		menuController = Robolectric.buildActivity(SwiperMenu.class).setup();
		menu = menuController.get();
		idle();
	}

	/** Runs what reached the main thread, and starts or stops the services that the app asked for. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			// A service that is already running under the same class name is not started again, so
			// a second start request never reaches its onStartCommand; Android calls
			// onStartCommand once for each start request.
			if (info != null && !services.containsKey(info.serviceInfo.name)) {
				services.put(info.serviceInfo.name, Robolectric.buildService(serviceClass(info), intent).create().startCommand(0, 1));
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			ServiceController<? extends Service> service = info == null ? null : services.remove(info.serviceInfo.name);
			if (service != null) {
				service.destroy();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean isServiceRunning(Class<? extends Service> serviceClass) {
		return services.containsKey(serviceClass.getName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(ResolveInfo info) {
		try {
			return (Class<? extends Service>) Class.forName(info.serviceInfo.name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets time pass while the main thread runs. */
	public void waitMs(long ms) {
		waitUntil(() -> false, ms);
	}

	/** Lets time pass until the condition holds, at most ms; tells whether it held. */
	public boolean waitUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public String message() {
		return ((TextView) menu.findViewById(R.id.displayMsg)).getText().toString();
	}

	public String message2() {
		return ((TextView) menu.findViewById(R.id.displayMsg2)).getText().toString();
	}

	public Button button(int id) {
		return (Button) menu.findViewById(id);
	}

	/** A press on a button; a disabled one does nothing, as on a touch screen. */
	public boolean press(int id) {
		Button button = button(id);
		if (!button.isEnabled()) {
			return false;
		}
		button.performClick();
		idle();
		return true;
	}

	/** Chooses the options menu item with this title. */
	public boolean chooseMenu(String title) {
		RoboMenu options = new RoboMenu(menu);
		// A fresh menu is built for every choice, and onPrepareOptionsMenu is never called;
		// Android builds the options menu once and prepares it again before each showing.
		menu.onCreateOptionsMenu(options);
		for (int i = 0; i < options.size(); i++) {
			MenuItem item = options.getItem(i);
			if (item.getTitle().toString().equalsIgnoreCase(title)) {
				shadowOf(menu).clickMenuItem(item.getItemId());
				idle();
				ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
				if (request != null && request.intent.getComponent().getClassName().equals(SwiperPreferences.class.getName())) {
					settingsRequest = request;
					settings = Robolectric.buildActivity(SwiperPreferences.class, request.intent).setup();
				}
				return true;
			}
		}
		return false;
	}

	public SwiperPreferences settings() {
		return settings == null ? null : settings.get();
	}

	/** Chooses a value for a preference on the settings screen. */
	@SuppressWarnings("deprecation")
	public void choose(String key, String value) {
		Preference preference = settings.get().findPreference(key);
		if (preference instanceof CheckBoxPreference) {
			((CheckBoxPreference) preference).setChecked(value.equals("on") || value.equals("true"));
		} else if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			if (list.findIndexOfValue(value) < 0) {
				throw new IllegalArgumentException(key + " takes one of " + String.join(", ", list.getEntryValues()));
			}
			list.setValue(value);
		} else {
			throw new IllegalArgumentException("no preference " + key);
		}
	}

	/** The Back key: leaves the settings screen (its result goes to SwiperMenu), or closes the app. */
	public void back() {
		Activity top = settings != null ? settings.get() : menu;
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		if (settings != null) {
			// The settings screen is torn down after the key whether or not it finished itself; on
			// Android, an activity that handles Back without finishing stays open.
			settings.pause().stop().destroy();
			settings = null;
			// SwiperMenu always gets RESULT_CANCELED with no data, whatever result the settings
			// screen set; Android delivers the result that the activity set before it finished.
			shadowOf(menu).receiveResult(settingsRequest.intent, Activity.RESULT_CANCELED, null);
		} else if (menu.isFinishing()) {
			menuController.pause().stop().destroy();
			closed = true;
		}
		idle();
	}

	public boolean isClosed() {
		return closed;
	}

	/** A call comes in: the phone rings. */
	public void ring() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		idle();
	}

	@SuppressWarnings("deprecation")
	public String clipboard() {
		CharSequence text = ((android.text.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
		return text == null ? "" : text.toString();
	}

	/** Carries out one action line; returns what the person sees afterwards, or null on quit. */
	public String act(String line) {
		String[] words = line.trim().split("\\s+", 2);
		String action = words[0].toLowerCase();
		String argument = words.length > 1 ? words[1].trim() : "";
		String note = "";
		try {
			if (closed && !action.equals("quit") && !action.isEmpty()) {
				return "(the app is closed; quit ends the session)\n";
			}
			switch (action) {
			case "":
				break;
			case "quit":
				return null;
			case "plug":
				reader.plug(argument.equals("headset") ? CardReader.Jack.HEADSET : CardReader.Jack.READER);
				break;
			case "unplug":
				reader.plug(CardReader.Jack.NOTHING);
				break;
			case "press":
				int id = argument.equals("here") ? R.id.isSwiperHereButton
						: argument.equals("swipe") ? R.id.swipeButton
						: argument.equals("ksn") ? R.id.getKsnButton : 0;
				if (id == 0) {
					note = "(press here, swipe or ksn)\n";
				} else if (!press(id)) {
					note = "(the button is disabled)\n";
				}
				break;
			case "card":
				if (!reader.swipe(CardReader.hex(argument))) {
					note = "(the reader is not powered: the swipe went nowhere)\n";
				}
				break;
			case "ksn":
				reader.setKsnFrame(CardReader.hex(argument));
				break;
			case "wait":
				waitMs(Long.parseLong(argument));
				break;
			case "call":
				ring();
				break;
			case "menu":
				if (!chooseMenu(argument)) {
					note = "(menu items: Copy, Send log, Settings)\n";
				} else if (argument.equalsIgnoreCase("copy")) {
					note = "clipboard: " + clipboard() + "\n";
				}
				break;
			case "set":
				String[] keyValue = argument.split("\\s+");
				if (settings == null || keyValue.length != 2) {
					note = "(set <key> <value> works on the settings screen)\n";
				} else {
					choose(keyValue[0], keyValue[1]);
				}
				break;
			case "back":
				back();
				break;
			default:
				note = "(actions: " + ACTIONS + ")\n";
			}
		} catch (RuntimeException e) {
			note = "(" + e + ")\n";
		}
		idle();
		return note + screen();
	}

	/** What the screen shows: the settings, or the main screen's messages and buttons, and the latest toast. */
	@SuppressWarnings("deprecation")
	public String screen() {
		StringBuilder out = new StringBuilder();
		if (closed) {
			out.append("(the app is closed)\n");
		} else if (settings != null) {
			PreferenceScreen screen = settings.get().getPreferenceScreen();
			out.append("Settings\n");
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				Preference preference = screen.getPreference(i);
				Object value = preference instanceof CheckBoxPreference ? (((CheckBoxPreference) preference).isChecked() ? "on" : "off")
						: ((ListPreference) preference).getValue() + "  (" + String.join(", ", ((ListPreference) preference).getEntryValues()) + ")";
				out.append("  ").append(preference.getKey()).append(" [").append(preference.getTitle()).append("]: ").append(value).append('\n');
			}
		} else {
			out.append("displayMsg:  ").append(message()).append('\n');
			out.append("displayMsg2: ").append(message2().replace("\n", "\n             ")).append('\n');
			for (int id : new int[] { R.id.isSwiperHereButton, R.id.swipeButton, R.id.getKsnButton }) {
				Button button = button(id);
				out.append("[").append(button.getText()).append(button.isEnabled() ? "] " : " (disabled)] ");
			}
			out.append('\n');
		}
		String toast = ShadowToast.getTextOfLatestToast();
		out.append("toast: ").append(toast == null ? "" : toast).append('\n');
		return out.toString();
	}
}
