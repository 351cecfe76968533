package ru.sollevia.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.videolan.libvlc.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.sollevia.iptv.api.EpgService;
import ru.sollevia.iptv.api.ServiceGenerator;
import ru.sollevia.iptv.models.Channel;
import ru.sollevia.iptv.models.Epg;
import ru.sollevia.iptv.stubs.PortalServer;

/**
 * Starts the portal replacement, points the app at it and launches DrawerActivity as a launcher
 * does; drives it with keys and reads what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected PortalServer portal;
    protected ActivityController<DrawerActivity> controller;
    protected DrawerActivity activity;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(0);
        portal.start();
        System.setProperty("iptv.server", portal.url());
    }

    @After
    public void stopAll() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        portal.stop();
    }

    /** Launches the app as a launcher does, without the first-run dialog's answer. */
    protected DrawerActivity launchFirstRun() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(DrawerActivity.class, launch).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches the app, agrees to the privacy dialog and waits until the channels have loaded. */
    protected DrawerActivity launch() {
        launchFirstRun();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        await("channels", () -> channels().getAdapter() != null && channels().getChildCount() > 0);
        return activity;
    }

    /** Runs the main looper until ok holds, the portal's answers arriving meanwhile. */
    protected void await(String what, BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets time pass on the main looper. */
    protected void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets an animation, such as the drawer's, run its course: time passes and the window is drawn. */
    protected void settle() {
        advance(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        advance(Duration.ofMillis(100));
    }

    /** A key pressed on the remote, after the 300 ms in which DrawerActivity drops a next key. */
    protected void press(int keyCode) {
        try {
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default shared preferences, where the settings are kept. */
    protected SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected IptvFragment fragment() {
        return (IptvFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected RecyclerView channels() {
        return activity.findViewById(R.id.channelsRecyclerView);
    }

    protected RecyclerView guide() {
        return activity.findViewById(R.id.epgRecyclerView);
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The channel row at that position of the list, as laid out now. */
    protected View row(int position) {
        return channels().findViewHolderForAdapterPosition(position).itemView;
    }

    protected AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the dialog on top, "" when none shows. */
    protected String message() {
        AlertDialog dialog = latestDialog();
        return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MediaPlayer player() {
        return field(fragment(), "mMediaPlayer");
    }

    /** The address the player stand-in was last given, or null. */
    protected String playing() {
        return player().getMedia() == null ? null : player().getMedia().getUri().toString();
    }

    protected Channel selected() {
        return field(fragment(), "mSelectedChannel");
    }

    /** The channel's current programme, as the portal answers the app. */
    protected Epg currentProgramme(int channelId) throws IOException {
        return ServiceGenerator.createService(EpgService.class).getCurEpg(channelId, AppDelegate.MacAddress).execute().body();
    }

    /** Focuses the first row and lets the 1.5 s pass after which it plays. */
    protected void playFirstRow() {
        row(0).requestFocus();
        advance(Duration.ofMillis(1500));
        await("playback", () -> playing() != null);
    }

    /** Focuses the guide row before the current programme and clicks it. */
    protected void playPreviousProgramme() throws Exception {
        playFirstRow();
        await("guide", () -> guide().getAdapter() != null && guide().getChildCount() > 0);
        advance(Duration.ofMillis(10));
        int current = currentProgramme(1).getId();
        for (int i = 0; i < guide().getChildCount(); i++) {
            EpgAdapter.ViewHolder holder = (EpgAdapter.ViewHolder) guide().getChildViewHolder(guide().getChildAt(i));
            if (holder.mEpg.getId() == current - 1) holder.itemView.performClick();
        }
        await("archive", () -> playing().contains("/archive/"));
    }

    /** Opens the genre dialog with MENU and picks the item at that position. */
    protected void chooseGenre(int position) {
        await("genres", () -> text(activity.getWindow().getDecorView(), R.id.channelGroupTitle).length() > 0);
        press(KeyEvent.KEYCODE_MENU);
        ListView list = latestDialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        advance(Duration.ofMillis(10));
    }

    /** A GET on the remote-control port, answered with its page. */
    protected String remote(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8085/?" + query).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
