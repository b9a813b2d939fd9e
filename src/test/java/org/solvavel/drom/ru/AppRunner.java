package org.solvavel.drom.ru;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as the device would: the site's stand-in up, the store's billing service bound,
 * MainActivity built through its whole start-up, and background work let settle.
 */
public final class AppRunner {
	private AppRunner() {
	}

	public static ActivityController<MainActivity> start() throws Exception {
		site.SiteServer.start();
		// A test starts the app afresh: no providers, logins or cookies of an earlier test.
		reset(ProviderRegistry.class, "instance");
		reset(LoginManager.class, "instance");
		CookieHolder.cookieManager.removeAllCookie();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
				new BillingServiceStandIn().onBind(null));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	private static void reset(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Runs the main looper, its clock going on 50 ms a turn, until no thread of the app is busy for
	 * a while (30 s at most).
	 */
	public static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			quiet = busy() ? 0 : quiet + 1;
			Thread.sleep(30);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			if (t == Thread.currentThread() || t.getState() != Thread.State.RUNNABLE
					&& t.getState() != Thread.State.BLOCKED) {
				continue;
			}
			for (StackTraceElement frame : e.getValue()) {
				String c = frame.getClassName();
				if (c.startsWith("org.solvavel.") || c.startsWith("com.cache.image.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The texts of the shown text views under the view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
