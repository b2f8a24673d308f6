/*
 * Builds the launcher-started screen on a Host while the local stream server runs, waits for the
 * audio service to play, and advances the main looper a second so timed updates reach the views.
 * It then prints the title, rows, status line, times and play/pause button, and draws the window
 * into a PNG. The server stops in the finally block even when a step throws.
 */
package lex.mexicomusic.biz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app on Robolectric as a user would from the launcher, prints what the screen shows
 * and saves a screenshot to target/screen.png. Run it with
 * {@code mvn test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // The Host must exist before the activity is built, so the screen's binds get the binders
        // it registered.
        Host host = new Host();
        StreamServer server = host.startStreamServer();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(host.app, Audio44548.class);
            Audio44548 screen = Robolectric.buildActivity(Audio44548.class, launch).setup().get();
            // The wait's result is ignored: if nothing plays within ten seconds, the run still
            // prints and saves whatever is shown.
            host.runUntil(() -> host.service(AudioService.class).isPlaying());
            // A second of looper time runs the messages due within it, and the run after it
            // delivers any service intents they started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.run();
            print(screen);
            save(screen.getWindow().getDecorView(), new File("target/screen.png"));
        } finally {
            server.stop();
        }
    }

    private static void print(Audio44548 screen) {
        System.out.println("== " + screen.getSupportActionBar().getTitle() + " ==");
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.track_title_text) + " | "
                    + text(row, R.id.track_description_text));
        }
        System.out.println("status: " + text(screen.getWindow().getDecorView(), R.id.track_title));
        System.out.println("time: " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total));
        System.out.println("shows: "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view gives an empty string rather than a NullPointerException.
        return view == null ? "" : view.getText().toString();
    }

    private static void save(View view, File file) throws Exception {
        // The qualifiers give a 360 by 640 dp screen, which is 720 by 1280 pixels at xhdpi's
        // factor of two.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
