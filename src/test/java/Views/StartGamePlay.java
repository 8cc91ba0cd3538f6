/*
 * Launches GamePlay under Robolectric, waits for the board, and saves a PNG of the whole window so
 * its first screen can be viewed outside a device.
 */
package Views;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import bradeRio.GamePlay;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the program: GamePlay in Robolectric, the host here. Writes a picture of its window to
 * target/gameplay.png, then pauses the activity so the engine quits.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGamePlay {
	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ActivityController<GamePlay> controller = Robolectric.buildActivity(GamePlay.class).setup();
		GamePlay activity = controller.get();
		ChessBoard board = (ChessBoard) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Polls up to 300 times at 100 ms, about 30 seconds, without asserting, so a picture is
		// written even if the board never becomes ready.
		for (int i = 0; i < 300 && !(board.isReady() && board.pd_calling == 0); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = activity.getWindow().getDecorView();
		// The decor view spans the whole window, so its size sets the bitmap's size.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File file = new File("target/gameplay.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("GamePlay drawn to " + file);
		controller.pause();
	}
}
