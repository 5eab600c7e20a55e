/*
 * Robolectric tests that run OCRAsyncTask against a local JDK HttpServer. The server records the
 * posted body and answers with a chosen status and reply. The run helper drives each case and
 * checks that the progress dialog appears while the task works and is gone afterwards. The tests
 * then inspect the resized photo, the posted form fields and the text handed to the callback.
 */
package at.weldavan.selfservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OCRAsyncTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String request;
    private String result;

    // Runs the task as a caller's screen does, against a server here.
    private void run(File image, int status, String reply) throws Exception {
        // The sentinel is reset on each run, so a callback that never fires fails assertNull
        // instead of passing on a stale null.
        result = "unset";
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // A length of 0 makes the server send the body chunked, with no length known in
            // advance.
            exchange.sendResponseHeaders(status, 0);
            exchange.getResponseBody().write(reply.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        OCRAsyncTask task = new OCRAsyncTask(Robolectric.buildActivity(Activity.class).setup().get(),
                "key1", false, image.getPath(), "ger", text -> result = text);
        // The URL field is overwritten after construction and before execute, so the task posts to
        // this local server.
        task.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/parse/image";
        task.execute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // get only waits for the background work. The idle call then runs what was posted to the
        // main looper, where the dialog is dismissed and the callback receives the text.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        server.stop(0);
    }

    private File photo(int width, int height) throws Exception {
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap saved as a JPEG at quality 90 is enough for the task to decode and
            // resize.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void turnsShrinksAndPostsThePhotoAndHandsOnTheReply() throws Exception {
        File photo = photo(40, 20);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // With a 90-degree orientation, the 40x20 photo stands as 20x40 once turned. The
        // assertions below expect it halved to 10x20.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        run(photo, 200, "Hallo\nWelt\n");

        // The task is expected to write its resized copy beside the original, named with the
        // prefix "resized_".
        Bitmap resized = BitmapFactory.decodeFile(folder.getRoot() + "/resized_photo.jpg");
        assertEquals(10, resized.getWidth());
        assertEquals(20, resized.getHeight());
        String[] fields = {"apikey", "key1", "isOverlayRequired", "false", "language", "ger",
                "scale", "true", "OCREngine", "2"};
        for (int i = 0; i < fields.length; i += 2) {
            // Each value must fill a whole part body, between the blank line after the header and
            // the closing CRLF.
            assertTrue(fields[i], request.contains("name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n"));
        }
        assertTrue(request.contains("name=\"file\"; filename=\"resized_photo.jpg\""));
        // The reply lines "Hallo" and "Welt" are expected to reach the callback joined with no
        // separator.
        assertEquals("HalloWelt", result);
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        File notAnImage = folder.newFile("note.jpg");
        Files.writeString(notAnImage.toPath(), "no image");
        // Even with status 200, a file that cannot be decoded as an image must end in a null
        // result.
        run(notAnImage, 200, "read");
        assertNull(result);

        // A 500 status must also end in a null result.
        run(photo(8, 8), 500, "error");
        assertNull(result);
    }
}
