/*
 * Launches MainActivity with native graphics, saves PNGs of the main screen and of the opened
 * sidebar with every group expanded, and prints the texts of each part. start() opens the drawer
 * and expands the groups before idling the main looper for a second, so that the second picture
 * shows them. show renders the whole decor view, but prints texts only from the view with the
 * given id.
 */
package org.solvavel.drom.ru;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: MainActivity launched as on a device (the README names the command), a PNG of its
 * screen in target/screen.png and of the opened sidebar, its groups expanded, in target/sidebar.png, and the texts
 * shown on each printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = AppRunner.start().get();
		show(activity, "target/screen.png", R.id.main_view);
		((DrawerLayout) activity.findViewById(R.id.layout_wrapper_with_drawer)).openDrawer(Gravity.START);
		ExpandableListView groups = (ExpandableListView) activity.findViewById(R.id.list);
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
			groups.expandGroup(i);
		}
		// One second of looper time lets the drawer slide open and the expanded rows lay out
		// before drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		show(activity, "target/sidebar.png", R.id.navigator);
	}

	private static void show(MainActivity activity, String png, int part) throws Exception {
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png + ":");
		for (String text : AppRunner.texts(activity.findViewById(part))) {
			System.out.println("  " + text);
		}
	}
}
