/*
 * Robolectric tests that start the app, drive it with key events, dialog clicks and advances of
 * time, and check its views, toasts and player, along with the requests recorded by the inherited
 * portal. Two tests point the iptv.server system property, before launchFirstRun(), at a loopback
 * NanoHTTPD on a free port. That server answers chosen requests with an error or a cut-short body,
 * passes the rest to portal.serve(), and is stopped in finally. Other tests change shared state
 * first, such as the device's account balance before launch(), or stored settings before the
 * application's onCreate() is run again.
 */
package ru.sollevia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import fi.iki.elonen.NanoHTTPD;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.sollevia.iptv.models.Channel;

/** The rules that the jobs rest on, where a fault in them would show. */
public class RulesTest extends AppTestCase {

    @Test
    public void fiveFailedProfileLoadsGiveTheErrorDialogAndRetryStartsOver() throws Exception {
        // Counts every request answered while down, whatever its action; five such requests must
        // come before the dialog shows.
        AtomicInteger failed = new AtomicInteger();
        // True at first, so every request fails; it is cleared only once the dialog is up, so the
        // retry is the first request to reach portal.
        AtomicBoolean down = new AtomicBoolean(true);
        // Port 0 lets the system pick a free port, which getListeningPort() gives once start() has
        // bound it.
        NanoHTTPD flaky = new NanoHTTPD("localhost", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                if (!down.get()) return portal.serve(session);
                failed.incrementAndGet();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "");
            }
        };
        flaky.start();
        System.setProperty("iptv.server", "http://localhost:" + flaky.getListeningPort() + "/");
        try {
            launchFirstRun();
            await("error dialog", () -> message().startsWith("Убедитесь"));
            assertEquals(5, failed.get());
            // a key before the channel list has loaded is let pass
            press(KeyEvent.KEYCODE_CHANNEL_UP);
            assertFalse(activity.isFinishing());

            down.set(false);
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            await("channels", () -> channels().getAdapter() != null);
            // Failed requests never reached portal, so its single get_profile call can only have
            // come from the retry.
            assertEquals(1, portal.calls("get_profile").size());
            // Eight rows is the full list, the same count the genre test sees for all channels.
            assertEquals(8, channels().getAdapter().getItemCount());
        } finally {
            // Stopped even when an assertion fails, so the port and the server's thread are let
            // go.
            flaky.stop();
        }
    }

    @Test
    public void channelListFailingOnTheNetworkGivesTheErrorDialog() throws Exception {
        AtomicInteger broken = new AtomicInteger();
        NanoHTTPD cut = new NanoHTTPD("localhost", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                // Only the channel list is broken; the profile and other calls pass through, so
                // the dialog can come only from that list.
                if (!"get_all_channels".equals(session.getParms().get("action"))) return portal.serve(session);
                // the answer breaks off after its first byte
                broken.incrementAndGet();
                // The header promises 100 bytes but the stream holds one, and the connection is
                // then closed, so the client meets end of stream mid-body: a network failure
                // rather than bad JSON.
                Response cutShort = newFixedLengthResponse(Response.Status.OK, "application/json", new ByteArrayInputStream("{".getBytes()), 100);
                cutShort.closeConnection(true);
                return cutShort;
            }
        };
        cut.start();
        System.setProperty("iptv.server", "http://localhost:" + cut.getListeningPort() + "/");
        try {
            launchFirstRun();
            await("error dialog", () -> message().startsWith("Убедитесь"));
            // Four attempts at the list come before the dialog, against five for the profile in
            // the test above.
            assertEquals(4, broken.get());
        } finally {
            cut.stop();
        }
    }

    @Test
    public void channelKeysAndRowsWrapAtBothEnds() {
        launch();
        playFirstRow();
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        advance(Duration.ofMillis(10));
        assertEquals("Спорт Экстра", selected().getName());
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        advance(Duration.ofMillis(10));
        assertEquals("Первый пример", selected().getName());

        // The row keys wrap the same way: up from the first row reaches the last, and down from it
        // comes back.
        press(KeyEvent.KEYCODE_DPAD_UP);
        advance(Duration.ofMillis(10));
        assertEquals("Спорт Экстра", selected().getName());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        advance(Duration.ofMillis(10));
        assertEquals("Первый пример", selected().getName());

        // "Спорт" holds channels 5 and 8 alone
        chooseGenre(4);
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        advance(Duration.ofMillis(10));
        assertEquals("Спорт Экстра", selected().getName());
        // From channel 8, the genre's last, up goes to 5, its first, so the wrap follows the
        // filtered list of two rather than all eight.
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        advance(Duration.ofMillis(10));
        assertEquals("Спорт Пример", selected().getName());
    }

    @Test
    public void typedDigitsMakeOneNumberAndAMissingOneKeepsTheChannel() {
        launch();
        playFirstRow();
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_2);
        // Both digits show together as the one number 12, instead of each jumping on its own.
        assertEquals("12", ((TextView) activity.findViewById(R.id.gotoChannelTextView)).getText().toString());
        // Four seconds on, the typed number has changed neither the selection nor the stream.
        advance(Duration.ofMillis(4000));
        assertEquals("Первый пример", selected().getName());
        assertEquals("http://stream.provider.example/live/1.m3u8", playing());
    }

    @Test
    public void keysWithin300MsAreDropped() {
        launch();
        playFirstRow();
        // These are dispatched straight to the activity with no time advanced between them, so the
        // second falls within 300 ms of the first. Only one step is taken: the first row moves to
        // Вторая линия and no further.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        advance(Duration.ofMillis(10));
        assertEquals("Вторая линия", selected().getName());
    }

    @Test
    public void genreFilterFavouritesAndBackToAll() {
        launch();
        playFirstRow();
        // With no favourites yet, choosing genre 1 gives a toast and leaves all eight rows.
        chooseGenre(1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не найдено избранных каналов"));
        assertEquals(8, channels().getAdapter().getItemCount());

        // After the yellow key, the same choice gives the Избранное list with one row.
        press(KeyEvent.KEYCODE_PROG_YELLOW);
        chooseGenre(1);
        assertEquals("Избранное", text(activity.getWindow().getDecorView(), R.id.channelGroupTitle));
        assertEquals(1, channels().getAdapter().getItemCount());

        // Genre 0 goes back to all eight rows.
        chooseGenre(0);
        assertEquals("Все каналы", text(activity.getWindow().getDecorView(), R.id.channelGroupTitle));
        assertEquals(8, channels().getAdapter().getItemCount());
    }

    @Test
    public void seekStepsDoubleHalveAndStopAtZeroAndTheLength() throws Exception {
        launch();
        playPreviousProgramme();
        // The player is given an hour's length, so the seeks have room on both sides.
        player().setLength(3_600_000);
        long start = player().getTime();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        advance(Duration.ofMillis(700));
        // Steps double when repeated (10 s, then 20 s) and halve on a turn (back to 10 s), so the
        // net is +20 s. The 500 ms margin covers time that runs on while playing.
        assertEquals(start + 10_000 + 20_000 - 10_000, player().getTime(), 500);

        player().setLength(20_000);
        // With the length cut to 20 s, the next step passes the end, and the time stops at exactly
        // 20 000.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        advance(Duration.ofMillis(700));
        assertEquals(20_000, player().getTime());

        player().setLength(3_600_000);
        // Three left steps reach past the 20 s position, and the time stops at 0 instead of going
        // below it.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        advance(Duration.ofMillis(700));
        assertEquals(0, player().getTime(), 100);
    }

    @Test
    public void negativeBalanceBlocksPlayback() {
        // Set before launch(), so the account the app first loads already holds -15.
        portal.device(AppDelegate.MacAddress).account.balance = -15;
        launch();
        // Waits until the fragment's balance field is filled before focusing row 1, so the check
        // below meets a loaded balance.
        await("balance", () -> field(fragment(), "balance") != null);
        row(1).requestFocus();
        advance(Duration.ofMillis(1500));
        // The balance is shown with two decimals, and no stream address has been set.
        assertEquals("Ваш баланс: -15.00 руб. Для продолжения просмотра пополните счет.", message());
        assertNull(playing());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button starts an activity whose data is the cabinet address.
        assertEquals("https://cabinet.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private long callsForFirstChannel(String action) {
        // Counts the recorded calls of one action whose ch_id parameter is the string 1.
        return portal.calls(action).stream().filter(call -> "1".equals(call.get("ch_id"))).count();
    }

    @Test
    public void currentProgrammeIsReusedUntilItEnds() throws Exception {
        launch();
        Channel first = field(channels().findViewHolderForAdapterPosition(0), "mChannel");
        await("programme", () -> first.getCurEpg() != null);
        long programmes = callsForFirstChannel("get_cur_epg");
        long viewers = callsForFirstChannel("get_viewers");
        advance(Duration.ofMinutes(1));
        // Decided after the minute has passed: if the programme fetched first has ended, one new
        // get_cur_epg is allowed, otherwise none.
        boolean ended = System.currentTimeMillis() / 1000 >= first.getCurEpg().getStopTimestamp();
        // A new get_viewers call shows that a refresh round has reached the portal.
        await("refresh", () -> callsForFirstChannel("get_viewers") > viewers);
        // A real sleep, giving any get_cur_epg sent in the same round time to be recorded before
        // the count.
        Thread.sleep(200);
        assertEquals(programmes + (ended ? 1 : 0), callsForFirstChannel("get_cur_epg"));
    }

    @Test
    public void backClosesTheDrawerThenLeavesFullscreenThenNeedsASecondPress() {
        launch();
        playFirstRow();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Left from the list moves focus into nav_view.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        settle();
        assertTrue(activity.findViewById(R.id.nav_view).hasFocus());
        // The first back closes the drawer and hands focus to the list without finishing.
        press(KeyEvent.KEYCODE_BACK);
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(channels().hasFocus());
        assertFalse(activity.isFinishing());
        advance(Duration.ofSeconds(2));

        // Clicking row 0 puts focus on the video view; back then leaves fullscreen, still without
        // finishing.
        row(0).performClick();
        assertTrue(activity.findViewById(R.id.videoView).hasFocus());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(fragment().isFullscreen);
        assertFalse(activity.isFinishing());

        // Only now does back show the exit prompt, and only the back after it finishes.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(activity.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectedWifiTurnsMulticastOffAtStart() {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // commit() writes at once, so the value is stored before onCreate() reads it.
        settings().edit().putBoolean("multicast", true).commit();
        // With wifi present but disconnected, the setting stays on.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // onCreate() is run by hand, so the start-up checks see the network state just set.
        app.onCreate();
        assertTrue(settings().getBoolean("multicast", false));

        // Once wifi is connected, the next start turns multicast off.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.onCreate();
        assertFalse(settings().getBoolean("multicast", true));
    }

    @Test
    public void remoteVolumeStopsAtItsEndsAndTakesPercentagesWithin0To100() throws Exception {
        launch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // At the top, up keeps the maximum; at zero, down keeps zero.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        remote("volume=up");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        remote("volume=down");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 150 is outside 0 to 100, so the volume stays at 0.
        remote("volume=150");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        remote("volume=50");
        // Percentages scale the maximum with integer division; for example, 50 of 15 gives 7.
        assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
