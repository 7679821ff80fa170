/*
 * Runs the example game end to end as a JUnit test under Robolectric. It starts StubServer and
 * builds and sets up ExampleGameActivity. It then idles the main looper until init has stored game
 * info or a dialog appears, for at most 15 seconds. Next it clicks the Login button and reports
 * which activity that starts, with its KEY_DATA, and finally renders the window to a PNG. Progress
 * goes out through the game's show method, not through assertions.
 */
package com.caldaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.caldaza.CaldaZaTestRunner;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** The start: the stand-in server and Robolectric play the game's host; run with `mvn -Pexample ...`. */
@RunWith(CaldaZaTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleStart {
	@Test
	public void run() throws Exception {
		StubServer.start();
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
		AlertDialog dialog = null;
		// Polls every 50 ms. Each pass runs the work queued on the main looper, because posted
		// callbacks only run here when the looper is idled.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (Utils.getGameInfo(game) != null || dialog != null) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		game.show(Utils.getGameInfo(game) != null ? "init done, game info received (" + Utils.getGameInfo(game).length() + " bytes)"
				: dialog != null ? "connection dialog: " + shadowOf(dialog).getMessage() : "init did not finish");
		// The buttons share log's parent, so child 0 is the first button added in onCreate.
		LinearLayout buttons = (LinearLayout) game.log.getParent();
		buttons.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Holds the intent that the click started, or null if nothing was started.
		Intent next = shadowOf(game).getNextStartedActivity();
		game.show("Login opens: " + (next == null ? "nothing" : next.getComponent().getShortClassName() + " "
				+ next.getStringExtra(CaldaZaActivity.KEY_DATA)));

		View root = game.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size, and NATIVE graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The output folder comes from the example.out system property and defaults to target.
		File png = new File(System.getProperty("example.out", "target"), "example-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		game.show("screenshot: " + png.getAbsolutePath());
	}
}
