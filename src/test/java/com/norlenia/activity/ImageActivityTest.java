/*
 * Robolectric test of ImageActivity end to end. A loopback HTTP server serves a 200x100 PNG made
 * with ImageIO, and the activity loads it from the url_to_load extra. A synthetic two-finger pinch
 * must raise the zoom matrix scale. Two saves under the same typed name must give the second file
 * a free numbered name. Views are reached by child index: the image is the root's second child,
 * and the save button is the second child of the first.
 */
package com.norlenia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norlenia.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** ImageActivity downloads an image, shows it zoomable and saves it under a typed name. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsZoomsAndSavesUnderFreeName() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200x100 image is enough, since only its decoded width is checked.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", ex -> {
            // The content length is sent before the body, and close ends the exchange.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();

        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
        Activity a = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("url_to_load", url)).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ZoomableImageView image = (ZoomableImageView) root.getChildAt(1);
        // The download is not finished when setup returns, so the looper is run until the drawable
        // is set.
        TestSupport.waitFor("image", 5000, () -> image.getDrawable() != null);
        assertEquals(200, image.getDrawable().getIntrinsicWidth());

        float before = scale(image);
        // Finger distance grows from 80 to 320 px, four times. A scale above 1.5 times the start
        // shows the gesture was applied.
        pinch(image, 40, 160);
        assertTrue("pinch enlarges", scale(image) > before * 1.5f);

        // Write permission and mounted external storage are needed for the save to reach the
        // public Pictures folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        View save = ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        // "cat" is typed both times. The first save must store cat.png, and the second must not
        // overwrite it but store cat (1).png.
        for (String name : new String[] {"cat.png", "cat (1).png"}) {
            save.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("cat");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs pending main-looper work before the file and the result dialog are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(name, new File(dir, name).length() > 0);
            // The expected message must match the activity's text exactly as it stands.
            assertEquals("File sucessfully stored!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    private static float scale(ZoomableImageView v) {
        float[] values = new float[9];
        v.getImageMatrix().getValues(values);
        // MSCALE_X of the image matrix is the current horizontal zoom factor.
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the view's middle row move apart from gap start to gap end. */
    private static void pinch(View v, float start, float end) {
        float cx = v.getWidth() / 2f;
        float cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The second finger's index is packed into the action's pointer-index bits, as
        // pointer-down and pointer-up events need.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(v, t, 0, MotionEvent.ACTION_DOWN, 1, cx, cy, start);
        send(v, t, 0, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, start);
        // Ten moves 10 ms apart widen the gap in even steps, for example from 40 to 160 the fifth
        // move has gap 100.
        for (int i = 1; i <= 10; i++) {
            send(v, t, i * 10, MotionEvent.ACTION_MOVE, 2, cx, cy, start + (end - start) * i / 10);
        }
        // The second finger lifts before the first, so the final up event carries a single
        // pointer.
        send(v, t, 120, MotionEvent.ACTION_POINTER_UP | second, 2, cx, cy, end);
        send(v, t, 130, MotionEvent.ACTION_UP, 1, cx, cy, end);
    }

    private static void send(View v, long down, long dt, int action, int count, float cx, float cy, float gap) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits gap to the left of centre and pointer 1 gap to the right, so the
            // finger distance is twice the gap.
            coords[i].x = cx + (i == 0 ? -gap : gap);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        MotionEvent e = MotionEvent.obtain(down, down + dt, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        // The event came from obtain's pool, so it is returned after dispatch.
        e.recycle();
    }
}
