/*
 * Runs OCRAsyncTask once from system properties: apikey, image path, language (default ger) and
 * url (default localhost port 8080). The result is printed. It uses the same order as the tests:
 * execute, get to wait for the background work, then idle the main looper so the callback runs.
 */
package at.weldavan.selfservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The caller's part of the job; README.md gives the command that runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrExample {
    @Test
    public void run() throws Exception {
        OCRAsyncTask task = new OCRAsyncTask(Robolectric.buildActivity(Activity.class).setup().get(),
                System.getProperty("apikey"), false, System.getProperty("image"),
                System.getProperty("language", "ger"), result -> System.out.println("OCR result: " + result));
        task.url = System.getProperty("url", "http://localhost:8080/parse/image");
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
