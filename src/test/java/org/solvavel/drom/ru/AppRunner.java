/*
 * Drives MainActivity under Robolectric the way a user would and reads back what the screen shows.
 * start resets shared state through fresh, routes the billing bind to an in-process binder, builds
 * the activity, and then settle waits until the app's threads fall quiet. Most actions end with
 * settle, so their results are on screen when they return. Views are reached through top, which
 * maps the main flipper's child count to a fragment tag, and texts walks the view tree. failing
 * swaps the JVM-wide ProxySelector, and networkBack must put it back because later tests share it.
 */
package org.solvavel.drom.ru;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.BillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as the device would: the site's stand-in up, the store's billing service bound,
 * MainActivity built through its whole start-up, and background work let settle. Then acts and
 * looks as the user does: taps, menu items, dialogs, the top page, its list and the sidebar.
 */
public final class AppRunner {
	/** The stand-in's accounts: the group's key, the login, the password. */
	public static final String[][] ACCOUNTS = {{"auto", "demo", "demo123"}, {"moto", "biker", "moto123"}};

	/**
	 * Captured once when the class loads, before any failing call replaces the default, so
	 * networkBack restores the selector that was in place at that moment.
	 */
	private static final ProxySelector NETWORK = ProxySelector.getDefault();

	private AppRunner() {
	}

	public static ActivityController<MainActivity> start() throws Exception {
		fresh();
		// The billing intent is mapped before setup, so any bind to it made while the activity
		// starts up resolves to this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
				new BillingServiceStandIn().onBind(null));
		// setup() takes the activity through create, start, resume and becoming visible; settle
		// then lets its background loads finish.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	/** The site's stand-in up, and no providers, logins or cookies of an earlier test. */
	public static void fresh() throws Exception {
		site.SiteServer.start();
		// Clears the static instance fields by reflection, so objects kept there by an earlier
		// test in the same JVM are dropped.
		reset(ProviderRegistry.class, "instance");
		reset(LoginManager.class, "instance");
		CookieHolder.cookieManager.removeAllCookie();
	}

	/**
	 * Works only on a static field, since the receiver is null; an unknown name throws
	 * NoSuchFieldException.
	 */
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
		// Three quiet turns in a row end the wait. Each turn moves the looper clock 50 ms and
		// sleeps 30 ms of real time, so the shortest settle is about 90 ms real and 150 ms of
		// looper time. A busy turn resets the count to zero, and after 30 s of wall time the loop
		// gives up without failing.
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			quiet = busy() ? 0 : quiet + 1;
			Thread.sleep(30);
		}
		// Runs whatever is due at the current looper time, so work posted during the last turn is
		// not left queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A thread counts as busy only while it is running or blocked with a frame from the app's or
	 * the image cache's packages on its stack. Sleeping and waiting threads, such as one pausing
	 * before a retry, do not hold settle up. The calling thread is skipped.
	 */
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

	/**
	 * The texts of the shown text views under the view, in layout order; a view in no window (a
	 * list's row as its adapter draws it) shows what is visible in it.
	 */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A hidden ancestor means nothing under the view is shown, so the list stays empty. The
		// walk stops at the first parent that is not a View, so a row attached to no window is
		// judged by itself alone.
		for (ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
			if (((View) p).getVisibility() != View.VISIBLE) {
				return out;
			}
		}
		collect(view, out);
		return out;
	}

	/** The texts shown on the top page. */
	public static List<String> texts(MainActivity activity) {
		return texts(top(activity).getView());
	}

	/**
	 * Depth-first in child order, so texts come in layout order. An INVISIBLE or GONE view hides
	 * its whole subtree. Buttons and edit fields count too, since they are TextViews, but empty
	 * texts are left out.
	 */
	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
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

	/** The top page: the fragment of the main flipper's last view. */
	public static Fragment top(MainActivity activity) {
		// Pages are tagged fragment0, fragment1 and so on by position, so with three pages in the
		// flipper the top page is the one tagged fragment2. The result is null if no fragment has
		// that tag.
		int pages = ((ViewGroup) activity.findViewById(R.id.main_view)).getChildCount();
		return activity.getSupportFragmentManager().findFragmentByTag("fragment" + (pages - 1));
	}

	/** The top page's list (of ads or of saved filters). */
	public static ListView list(MainActivity activity) {
		return (ListView) top(activity).getView().findViewById(R.id.gridview);
	}

	/** Row i of the top page's list as the list draws it, wherever the list is scrolled to. */
	public static View row(MainActivity activity, int i) {
		ListView list = list(activity);
		// A null convert view makes the adapter build a fresh row, so rows scrolled off screen can
		// be read too.
		return list.getAdapter().getView(i, null, list);
	}

	/** The names of the ads in the top page's list. */
	public static List<String> listed(MainActivity activity) {
		ListAdapter adapter = list(activity).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Entries that are not StoredItem are left out, so the result holds ads only.
			if (adapter.getItem(i) instanceof StoredItem) {
				names.add(((StoredItem) adapter.getItem(i)).getName());
			}
		}
		return names;
	}

	/** Taps the view with the id on the top page. */
	public static void tap(MainActivity activity, int id) throws InterruptedException {
		// Throws NullPointerException if no view with the id is on the top page.
		top(activity).getView().findViewById(id).performClick();
		settle();
	}

	/** Picks the action bar's menu item with the id, as ActionBarSherlock hands it to the activity. */
	public static void menu(MainActivity activity, final int id) {
		// The proxy answers getItemId with the id and every other MenuItem method with null. A
		// handler that calls a method returning a primitive, such as isChecked, would then fail on
		// unboxing. Unlike the other actions this does not settle, so the caller can look at the
		// screen before background work ends.
		activity.onOptionsItemSelected((MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {
				MenuItem.class}, (proxy, method, args) -> method.getName().equals("getItemId") ? (Object) id : null));
	}

	/** Presses the dialog's positive button (OK, Да, Сохранить, ...). */
	public static void ok(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Picks item i of the latest dialog's list. */
	public static void choose(int i) throws InterruptedException {
		// Reaches only the most recently created alert dialog; an older one that is still showing
		// is not touched.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		settle();
	}

	/** Taps the sidebar row that shows the text in the group (its provider's key: auto, moto). */
	public static void sidebar(MainActivity activity, String group, String text) throws InterruptedException {
		tap((ExpandableListView) activity.findViewById(R.id.list), group, text);
	}

	/** Taps the row that shows the text in the group of the two-level list (the sidebar, a picker). */
	public static void tap(ExpandableListView list, String group, String text) throws InterruptedException {
		// Groups and children are matched by the string form of the adapter's objects, not by what
		// their rows draw.
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		int g = group(adapter, group);
		int c = child(adapter, g, text);
		if (c < 0) {
			throw new AssertionError(text + " not in " + group);
		}
		// The group must be expanded first, because a collapsed group's children have no flat
		// position. With group 0 collapsed, child 1 of group 1 sits at flat position 3: group 0,
		// group 1, child 0, child 1.
		list.expandGroup(g);
		long packed = ExpandableListView.getPackedPositionForChild(g, c);
		// No row view is passed; the click listener gets the flat position and the adapter's child
		// id.
		list.performItemClick(null, list.getFlatListPosition(packed), adapter.getChildId(g, c));
		settle();
	}

	/** The group's sidebar row that shows the text, as drawn (see the other form); null when none does. */
	public static String sidebarRow(MainActivity activity, String group, String text) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.list)).getExpandableListAdapter();
		// A missing group still throws; only a missing row gives null.
		int child = child(adapter, group(adapter, group), text);
		return child < 0 ? null : sidebarRow(activity, group, child);
	}

	/** The group's sidebar row as drawn: its text, then its count, or "(progress)" while its bar spins. */
	public static String sidebarRow(MainActivity activity, String group, int child) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
		// Draws the child afresh with no convert view, so the result reflects the adapter's
		// current state rather than a recycled row.
		View row = list.getExpandableListAdapter().getChildView(group(list.getExpandableListAdapter(), group), child,
				false, null, list);
		String text = ((TextView) row.findViewById(R.id.text)).getText().toString();
		TextView count = (TextView) row.findViewById(R.id.count);
		// A row with a count of 7 reads as its text, a space and 7; a hidden or empty count adds
		// nothing.
		if (count.getVisibility() == View.VISIBLE && count.getText().length() > 0) {
			text += " " + count.getText();
		}
		return row.findViewById(R.id.login_progress).getVisibility() == View.VISIBLE ? text + " (progress)" : text;
	}

	/**
	 * Fails the test when no group's string form equals the key.
	 */
	private static int group(ExpandableListAdapter adapter, String group) {
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (group.equals(String.valueOf(adapter.getGroup(g)))) {
				return g;
			}
		}
		throw new AssertionError("no group " + group);
	}

	/**
	 * Gives -1 rather than failing, so each caller decides whether a missing row is an error.
	 */
	private static int child(ExpandableListAdapter adapter, int g, String text) {
		for (int c = 0; c < adapter.getChildrenCount(g); c++) {
			if (text.equals(String.valueOf(adapter.getChild(g, c)))) {
				return c;
			}
		}
		return -1;
	}

	/** The provider of the group with this key (auto, moto). */
	/** Lets the network fail the first requests whose path ends with the text, counting them all. */
	public static int[] failing(final String path, final int times) {
		// A one-element array, so the caller can keep reading the live count after each request.
		final int[] tried = {0};
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<java.net.Proxy> select(URI uri) {
				// The short-circuit moves the counter only for matching paths, and it keeps
				// counting past times. With times 1 and two matching requests it ends at 2: the
				// first request failed and the second went direct.
				boolean fail = uri.getPath().endsWith(path) && tried[0]++ < times;
				// Failing requests go through an HTTP proxy on port 1 of the local host, which is
				// expected to refuse the connection. The selector applies to the whole JVM until
				// networkBack, and it affects only connections that consult the default selector.
				return List.of(fail ? new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))
						: java.net.Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return tried;
	}

	/** The stand-in answers under this lock: while it is held, the site is slow to answer. */
	public static Object siteLock() throws Exception {
		// Throws NoSuchFieldException if the server class has no static field named recs.
		Field recs = site.SiteServer.class.getDeclaredField("recs");
		recs.setAccessible(true);
		return recs.get(null);
	}

	/** The network as it was before failing. */
	public static void networkBack() {
		ProxySelector.setDefault(NETWORK);
	}

	public static SiteProvider provider(String key) {
		// Keys are the ones the sidebar groups and ACCOUNTS use, auto and moto.
		return ProviderRegistry.getInstance().getProvider(key);
	}

	/** The lines of the app's file. */
	public static List<String> lines(String file) throws Exception {
		// The file lies in the app's private files directory; a missing file throws
		// NoSuchFileException.
		return Files.readAllLines(RuntimeEnvironment.getApplication().getFileStreamPath(file).toPath(),
				StandardCharsets.UTF_8);
	}

	/** Writes the app's file afresh. */
	public static void write(String file, String text) throws Exception {
		File f = RuntimeEnvironment.getApplication().getFileStreamPath(file);
		// Parent directories are created first so a nested name works; an existing file is
		// truncated and replaced.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
