package jp.peldevo.android.fruitsmiraclefree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's part in the tests: a SurfaceView whose holder draws on a Bitmap, as a phone's
 * surface would, and the system's calls (surface created and sized, touches, waiting).
 */
@Implements(SurfaceView.class)
public class Phone extends ShadowSurfaceView {
	/**
	 * Static, so off() reaches surfaces of every view; off() clears it.
	 */
	private static final List<Screen> screens = new ArrayList<>();
	private final Screen screen = new Screen();

	@Implementation
	protected SurfaceHolder getHolder() {
		// Every SurfaceView gets its own holder, drawing on that holder's bitmap.
		return screen;
	}

	static class Screen extends FakeSurfaceHolder {
		Bitmap bitmap;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Each frame draws straight onto the same bitmap, so tests read its pixels after
			// drawing.
			return new Canvas(bitmap);
		}
	}

	/** The system creates the view's surface and sizes it. */
	static Bitmap surface(SurfaceView view, int width, int height) {
		Screen screen = (Screen) view.getHolder();
		screen.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screens.add(screen);
		// Created and then changed, the order in which the system calls them.
		for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
			callback.surfaceCreated(screen);
			callback.surfaceChanged(screen, 0, width, height);
		}
		// Runs the work that the callbacks posted to the main looper.
		idle();
		return screen.bitmap;
	}

	/** The system takes the surfaces away, as when the screens close. */
	static void off() {
		for (Screen screen : screens) {
			for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
				callback.surfaceDestroyed(screen);
			}
		}
		screens.clear();
	}

	static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View view, int x, int y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		frames(2);
		touch(view, MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads run for a number of their 50 ms frames. */
	static void frames(int count) {
		// Counts wall-clock time, since the app's threads run on their own. The main looper is
		// idled every 10 ms meanwhile.
		long end = System.currentTimeMillis() + count * 50L;
		while (System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		idle();
	}

	static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 s, checking once per frame.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			frames(1);
		}
	}

	/** The ranking server stand-in, started on the port of the app's setting. */
	static Process rankServer() throws Exception {
		// The port comes from rank_url, so the app and the server agree.
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.rank_url)).getPort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Starting a source file directly needs a Java 11 or later runtime. The path is relative
		// to the working directory.
		Process server = new ProcessBuilder(java, "stubs/rankserver/RankServer.java", "" + port).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The server is up once a connection succeeds. It retries every 100 ms, and after 30 s
			// rethrows the last error.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return server;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
