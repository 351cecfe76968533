package ru.sollevia.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

import ru.sollevia.iptv.stubs.PortalServer;

/**
 * The start: does the host's part, as a launcher would, and no more. It starts the portal
 * replacement on loopback, points the app at it (iptv.server), starts AppDelegate and
 * DrawerActivity from the manifest under Robolectric and runs the main looper for -Dseconds
 * (default 30), printing what the screen shows whenever it changes; the remote-control port
 * 8085 answers meanwhile. At the end it writes target/screen.png.
 * Run: mvn test -Dtest=StartApp -Dseconds=60
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        PortalServer portal = new PortalServer(0);
        portal.start();
        System.setProperty("iptv.server", portal.url());
        System.out.println("Portal replacement at " + portal.url());

        // A set-top box is driven by its remote, so it is never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ru.sollevia.iptv", DrawerActivity.class.getName());
        Activity activity = Robolectric.buildActivity(DrawerActivity.class, launch).setup().get();

        long end = System.nanoTime() + Duration.ofSeconds(Integer.getInteger("seconds", 30)).toNanos();
        String shown = "";
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            StringBuilder screen = new StringBuilder();
            texts(activity.getWindow().getDecorView(), screen);
            View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
            screen.append("--- drawer header ---\n");
            texts(header, screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                screen.append("--- dialog ---\n");
                texts(dialog.getWindow().getDecorView(), screen);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaPlayer")) {
                screen.append("--- player: ").append(item.msg).append('\n');
            }
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.println("=== screen ===\n" + shown);
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
        portal.stop();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
