package org.solvavel.drom.ru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: MainActivity launched as on a device (the README names the command), a PNG of its
 * screen in target/screen.png, and the texts shown on it printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainActivity activity = AppRunner.start().get();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen (target/screen.png):");
		for (String text : AppRunner.texts(activity.findViewById(R.id.main_view))) {
			System.out.println("  " + text);
		}
		System.out.println("Sidebar:");
		for (String text : AppRunner.texts(activity.findViewById(R.id.navigator))) {
			System.out.println("  " + text);
		}
	}
}
