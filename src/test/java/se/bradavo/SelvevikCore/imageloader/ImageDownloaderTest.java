/*
 * Serves two PNGs of different sizes from a local HttpServer and holds the first back with a
 * latch. It checks that ImageDownloader leaves one ImageView showing the image of the URL it was
 * given last. A third request, for a path that is not served, checks the failure case. Each
 * download's own progress bar turning GONE is the signal that the download has ended.
 */
package se.bradavo.SelvevikCore.imageloader;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.bradavo.Selvevik.AppDriver;

/**
 * Rows and gallery cells are recycled: a view asked for another URL must end with that URL's image, even when the
 * download it was first asked for finishes later. Images of different sizes tell which one a view shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageDownloaderTest {

	@Test
	public void aRecycledViewKeepsTheImageOfTheUrlItWasLastGiven() throws Exception {
		// Holds the /old response back until the fresh image has been shown, so the download asked
		// for first finishes last.
		CountDownLatch release = new CountDownLatch(1);
		// Widths 30 and 20 tell the two images apart.
		byte[] old = png(30, 10), fresh = png(20, 40);
		// Port 0 lets the system pick a free port, which is read back below from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Without an executor, HttpServer runs handlers on its single dispatcher thread, where the
		// blocked /old handler would hold up /fresh.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/old", ex -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, old.length);
			ex.getResponseBody().write(old);
			ex.close();
		});
		server.createContext("/fresh", ex -> {
			ex.sendResponseHeaders(200, fresh.length);
			ex.getResponseBody().write(fresh);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Context context = RuntimeEnvironment.getApplication();
			ImageDownloader downloader = new ImageDownloader();
			ImageView image = new ImageView(context);
			ProgressBar oldProgress = new ProgressBar(context), freshProgress = new ProgressBar(context);

			downloader.download(base + "/old", image, null, oldProgress);
			downloader.download(base + "/fresh", image, null, freshProgress);
			// Each download hides its own progress bar when it ends, so the bar serves as the
			// completion signal.
			AppDriver.await("the fresh image", () -> freshProgress.getVisibility() == View.GONE);
			assertEquals(20, shown(image).getWidth());

			release.countDown();
			AppDriver.await("the old download to end", () -> oldProgress.getVisibility() == View.GONE);
			// After the old image arrives, the view must still show the 20-wide fresh image, not
			// the 30-wide old one.
			assertEquals(20, shown(image).getWidth());

			// A download that fails leaves the view as it was and still hides its progress bar.
			ImageView missing = new ImageView(context);
			ProgressBar missingProgress = new ProgressBar(context);
			// No context serves /missing, so HttpServer answers 404.
			downloader.download(base + "/missing", missing, null, missingProgress);
			AppDriver.await("the failed download to end", () -> missingProgress.getVisibility() == View.GONE);
			assertNull(missing.getDrawable());
		} finally {
			// Releases the blocked handler even when an assertion failed before the first
			// countDown; a second countDown does nothing.
			release.countDown();
			server.stop(0);
		}
	}

	/**
	 * Throws when the view holds no drawable, which is why the failure case checks getDrawable
	 * directly.
	 */
	private static Bitmap shown(ImageView image) {
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
