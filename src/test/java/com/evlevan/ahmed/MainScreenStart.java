package com.evlevan.ahmed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the main screen with Robolectric as the host, on the audio URL -Daudio.url and the lookup
 * server -Dlookup.server (the README's start command). It does the host's part only: it opens the
 * launcher activity with the VIEW intent, runs the playlist manager that it starts, lets the lookup
 * finish, prints what the screen and its open dialog show and saves the screen as
 * target/main-screen.png. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenStart {

	@Test
	public void start() throws Exception {
		Audioplayer_1594337779_d81349c1c5 activity = MainScreenTest.open(System.getProperty("lookup.server"), System.getProperty("audio.url"));
		// Runs the playlist manager the activity started. Robolectric only records started
		// services and does not run them by itself.
		Host.runStartedServices();
		MainScreenTest.awaitLookup(activity);
		for (int id : new int[] {R.id.media_name, R.id.artist, R.id.album})
			System.out.println("Screen: " + ((TextView) activity.findViewById(id)).getText());
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Dialog 4 is drawn first, so where both show, dialog 2 lands on top of it.
		for (int id : new int[] {4, 2}) {
			AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
				View dialogView = dialog.getWindow().getDecorView();
				// Dialog windows lie outside the activity's decor view, so each is drawn onto the
				// bitmap by itself. Save and restore stop one translation adding to the next.
				canvas.save();
				// Centres the dialog: a 480×800 screen and a 400×300 dialog give an offset of (40,
				// 250).
				canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
				canvas.restore();
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
