/*
 * Starts the chat the way a host app does and mirrors it in a Swing window. Each pass of the loop
 * in start runs the queued touches and keys, lets waitFor run once, draws the activity's decor
 * view into a Bitmap, copies its pixels into a BufferedImage and repaints the panel. The AWT
 * listeners run on the AWT event thread and only queue Runnables, so every call into Android views
 * happens on the thread running start. Closing the window disposes the frame, which ends the loop
 * and the run.
 */
package im.crisp.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JFrame;
import javax.swing.JPanel;

import im.crisp.client.cache.DataCache;

/**
 * The start command (see README): the host app's two calls, Crisp.configure and ChatActivity,
 * run under Robolectric against the stand-in, shown in a plain desktop window (a stand-in for a
 * device screen: it copies the activity's drawing and hands it mouse clicks and typed keys).
 * Not part of the test run; started with -Dtest=StartChat.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartChat extends ChatTestBase {

    @Test
    public void start() throws Exception {
        // Set before any Swing component is built, since AWT refuses to open windows in headless
        // mode.
        System.setProperty("java.awt.headless", "false");
        // The host app's part.
        Crisp.configure(System.getProperty("website", WEBSITE));
        // setup moves the activity through create, start and resume, so its decor view has a size
        // before the frame is sized from it.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();

        // Filled on the AWT event thread and drained by the loop, hence a concurrent queue.
        final Queue<Runnable> input = new ConcurrentLinkedQueue<>();
        // A one-element array, so the anonymous panel can see each new image the loop stores.
        final BufferedImage[] screen = {null};
        final JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Nothing is drawn until the loop has produced a first image.
                if (screen[0] != null) g.drawImage(screen[0], 0, 0, null);
            }
        };
        final MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) {
                // Window coordinates are passed unchanged: at the mdpi qualifier one dp is one
                // pixel, so the 360 by 640 view and the panel share a scale.
                input.add(() -> touch(MotionEvent.ACTION_DOWN, e.getX(), e.getY()));
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                input.add(() -> touch(MotionEvent.ACTION_UP, e.getX(), e.getY()));
            }

            @Override
            public void mouseDragged(java.awt.event.MouseEvent e) {
                input.add(() -> touch(MotionEvent.ACTION_MOVE, e.getX(), e.getY()));
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        final JFrame frame = new JFrame("Crisp chat (" + base + ")");
        frame.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Only typed characters are forwarded; keys such as arrows produce no keyTyped
                // event.
                input.add(() -> type(e.getKeyChar()));
            }
        });
        final View root = activity.getWindow().getDecorView();
        // Dispose rather than exit, so isDisplayable turns false and the loop below ends.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(panel);
        frame.setSize(root.getWidth() + 16, root.getHeight() + 40);
        frame.setVisible(true);

        boolean told = false;
        while (frame.isDisplayable()) {
            // Runs every queued event before the frame is drawn, so a click shows up in the same
            // pass.
            for (Runnable event; (event = input.poll()) != null; ) event.run();
            // The condition is always true, so this is a single pass of waitFor between frames.
            waitFor("a frame", () -> true);
            // The operator API address is printed once, as soon as a session exists.
            if (!told && DataCache.getInstance().getSession() != null) {
                System.out.println("Operator API: " + base + "/operator/" + WEBSITE + "/" + sessionId() + "/message");
                told = true;
            }
            // A fresh bitmap each pass, sized from the current decor view.
            final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // One ARGB int per pixel in rows of bitmap width: 360 by 640 gives 230400 entries.
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            final BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
            screen[0] = image;
            panel.repaint();
            // About 50 ms between frames, so at most around 20 frames per second.
            Thread.sleep(50);
        }
    }

    /**
     * Down time and event time are both now, and the event is recycled once the decor view has
     * handled it.
     */
    private void touch(int action, int x, int y) {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    private void type(char c) {
        final View focus = activity.getWindow().getDecorView().findFocus();
        // Keys go to the focused text field, or else to the compose field; with neither present,
        // the key is dropped.
        final EditText field = focus instanceof EditText ? (EditText) focus : activity.findViewById(R.id.field_compose);
        if (field == null) return;
        if (c == '\b') {
            final int end = field.getSelectionEnd();
            // Backspace removes the character before the selection end, and does nothing at
            // position 0.
            if (end > 0) field.getText().delete(end - 1, end);
        } else if (c == '\n') {
            // Enter fires the field's own IME action, as the keyboard's action key would.
            field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        } else {
            // Any other character is inserted at the selection end.
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
    }
}
