/*
 * Exercises the app end to end, one test per feature, each launching DrawerActivity through
 * AppTestCase against the portal replacement and checking what the screen shows, what address the
 * player was given and which portal calls arrived. Time is driven by hand: advance moves the main
 * looper's clock so the app's timers fire, while await idles repeatedly until a condition holds,
 * letting portal answers from other threads be delivered. Two private helpers read the drawer
 * header's texts and the info sheet's state. Each test gets a fresh portal and activity from the
 * base class.
 */
package ru.sollevia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import ru.sollevia.iptv.api.EpgService;
import ru.sollevia.iptv.api.ServiceGenerator;
import ru.sollevia.iptv.models.Channel;
import ru.sollevia.iptv.models.Epg;

/** One test a job, each through the app as it is joined, against the portal replacement. */
public class JobsTest extends AppTestCase {

    /**
     * Reads a text view by id from the navigation view's first header view, where the login and
     * balance are shown.
     */
    private String header(int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return text(nav.getHeaderView(0), id);
    }

    /**
     * The info sheet's BottomSheetBehavior state, compared below against STATE_COLLAPSED and
     * STATE_HIDDEN.
     */
    private int bottomSheetState() {
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState();
    }

    /**
     * After launch, AppDelegate holds the version and a MAC address of six uppercase hex pairs,
     * the default theme is applied and the TV fragment is visible.
     */
    @Test
    public void startFindsMacAndVersionAndOpensTvScreen() {
        launch();
        assertEquals("1.15.36", AppDelegate.Version);
        // The MAC itself is the failure message, so a wrong format shows the actual value.
        assertTrue(AppDelegate.MacAddress, AppDelegate.MacAddress.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(R.style.AppTheme, (int) field(activity, "themeId"));
        assertTrue(fragment().isVisible());
    }

    /**
     * The positive button only opens the policy and leaves firstrun true; the negative button
     * clears firstrun in the app's own preferences file, after which a resume shows no dialog.
     */
    @Test
    public void privacyDialogShowsUntilAgreed() {
        launchFirstRun();
        SharedPreferences prefs = activity.getSharedPreferences("ru.sollevia.iptv", 0);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://provider.example/files/privacy.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("firstrun", true));

        // no app opens web links: the app stays and says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A pause and resume while firstrun still holds brings the dialog back, giving a fresh one
        // to click.
        controller.pause().resume();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // With checkActivities on, an intent no activity can handle fails to start; the app shows
        // a toast and keeps running.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Browser fail"));
        assertFalse(activity.isFinishing());

        controller.pause().resume();
        AlertDialog again = latestDialog();
        assertNotNull(again);
        // Negative is the agreeing button, the same one launch() clicks.
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("firstrun", true));
        controller.pause().resume();
        assertNull(latestDialog());
    }

    /**
     * Checks the header login, the wifi flag sent with the channel request, and the first rows'
     * number, name, current programme, progress maximum, favourite star, viewers and genre title.
     */
    @Test
    public void profileAndChannelListWithProgrammesAndViewers() throws Exception {
        launch();
        await("login", () -> header(R.id.loginTextView).equals("demo-1001"));
        // calls() keeps each request's parameters by method name; index 0 is the first
        // get_all_channels request.
        assertEquals("1", portal.calls("get_all_channels").get(0).get("wifi"));
        Epg now = currentProgramme(1);
        // Programme and viewers come from separate portal calls, so both are awaited together
        // rather than asserted at once.
        await("programmes", () -> text(row(0), R.id.channelCurEpgTextView).equals(now.getName())
                && text(row(0), R.id.channelViewersTextView).equals("12"));
        assertEquals("1.", text(row(0), R.id.channelNumberTextView));
        assertEquals("Первый пример", text(row(0), R.id.channelNameTextView));
        // The progress bar's maximum equals the programme's duration, so progress is counted in
        // the same units.
        assertEquals(now.getDuration().intValue(), ((ProgressBar) row(0).findViewById(R.id.channelCurEpgProgressBar)).getMax());
        assertEquals(View.GONE, row(0).findViewById(R.id.channelFavImage).getVisibility());
        // Row 1's viewers view is gone while row 0 shows 12, so the figure is shown for some
        // channels only.
        assertEquals(View.GONE, row(1).findViewById(R.id.channelViewersTextView).getVisibility());
        await("genres", () -> text(activity.getWindow().getDecorView(), R.id.channelGroupTitle).equals("Все каналы"));

        // Counting get_viewers calls before one minute of virtual time shows the figure is fetched
        // again on a timer, not only at start.
        int calls = portal.calls("get_viewers").size();
        advance(Duration.ofMinutes(1));
        await("refresh", () -> portal.calls("get_viewers").size() > calls);
    }

    /**
     * Focusing a row plays it after 1.5 s: at 1400 ms nothing is set, at 1500 ms the second
     * channel's stream plays and the analytics log names that channel.
     */
    @Test
    public void focusedRowPlaysAndClickGoesFullscreen() {
        launch();
        row(1).requestFocus();
        advance(Duration.ofMillis(1400));
        assertNull(playing());
        advance(Duration.ofMillis(100));
        assertEquals("http://stream.provider.example/live/2.m3u8", playing());
        assertTrue(player().isPlaying());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("item_id=Вторая линия"));

        // A click on another row goes fullscreen and, after the same delay, switches to that row's
        // channel.
        row(0).performClick();
        assertTrue(fragment().isFullscreen);
        advance(Duration.ofMillis(1600));
        assertEquals("http://stream.provider.example/live/1.m3u8", playing());
    }

    /**
     * For each guide row: the current programme is yellow and the others white, the archive icon
     * shows exactly when a programme stops at or before the current one starts, and the date title
     * shows only on a day's first entry.
     */
    @Test
    public void guideOfSelectedChannelWithDaysCurrentAndArchive() throws Exception {
        launch();
        playFirstRow();
        await("guide", () -> guide().getAdapter() != null && guide().getChildCount() > 0);
        // A short advance runs work posted after the rows appeared, before their state is read.
        advance(Duration.ofMillis(10));
        Epg now = currentProgramme(1);
        for (int i = 0; i < guide().getChildCount(); i++) {
            EpgAdapter.ViewHolder holder = (EpgAdapter.ViewHolder) guide().getChildViewHolder(guide().getChildAt(i));
            boolean current = holder.mEpg.getId().equals(now.getId());
            assertEquals(current ? Color.YELLOW : Color.WHITE, holder.mEpgTitle.getCurrentTextColor());
            assertEquals(holder.mEpg.getStopTimestamp() <= now.getStartTimestamp(), holder.mArchivePlayImage.getVisibility() == View.VISIBLE);
            assertEquals(holder.mEpg.firstInDay, holder.mEpgDateTitle.getVisibility() == View.VISIBLE);
        }

        // Right moves focus from the channel list into the guide, and left moves it back.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        advance(Duration.ofMillis(10));
        assertTrue(guide().hasFocus());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        advance(Duration.ofMillis(10));
        assertTrue(channels().hasFocus());
    }

    /**
     * Clicking the programme before the current one plays an archive address made of channel 1 and
     * that programme's id, in fullscreen.
     */
    @Test
    public void archivePlaysSeeksPausesAndLeavesForLive() throws Exception {
        launch();
        playPreviousProgramme();
        int id = currentProgramme(1).getId() - 1;
        assertEquals("http://stream.provider.example/archive/1/" + id + ".mpg", playing());
        assertTrue(fragment().isFullscreen);

        // The player gets a one-hour length so a seek has room; right then moves playback forward
        // by at least 10 s within 700 ms.
        player().setLength(3_600_000);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        advance(Duration.ofMillis(700));
        assertTrue(player().getTime() >= 10_000);

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseImage).getVisibility());

        // Back during archive playback shows exactly one new dialog; its negative button returns
        // to channel 1's live stream and leaves fullscreen.
        int dialogs = ShadowDialog.getShownDialogs().size();
        press(KeyEvent.KEYCODE_BACK);
        // press() sends only key-down, so the matching key-up is sent by hand.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        advance(Duration.ofMillis(10));
        assertEquals("http://stream.provider.example/live/1.m3u8", playing());
        assertFalse(fragment().isFullscreen);
    }

    /**
     * In fullscreen live play, play/pause pauses, shows the timeshift icon and reports a pause for
     * channel 1; pressing it again plays a timeshift address with a numeric part.
     */
    @Test
    public void timeshiftPausesLiveAndPlaysFromThePause() {
        launch();
        playFirstRow();
        row(0).performClick();
        assertTrue(fragment().isFullscreen);

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timeshiftImage).getVisibility());
        await("pause", () -> portal.calls("pause").size() == 1);
        assertEquals("1", portal.calls("pause").get(0).get("ch_id"));

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The address is the failure message, so a mismatch shows what was played.
        assertTrue(playing(), playing().matches("http://stream.provider.example/TVARCHIVE_1/timeshift_rel_mono-\\d+\\.m3u8"));
        assertTrue(player().isPlaying());
    }

    /**
     * The info key opens the sheet collapsed, showing the channel, the current programme and its
     * times. The next programme's name arrives later from its own call, and after 5 s the sheet
     * hides.
     */
    @Test
    public void infoSheetShowsProgrammesAndHides() throws Exception {
        launch();
        playFirstRow();
        row(0).performClick();
        Epg now = currentProgramme(1);
        // The next programme is asked of the portal directly, to know what the sheet should show.
        Epg next = ServiceGenerator.createService(EpgService.class).getNextEpg(1, AppDelegate.MacAddress).execute().body();
        press(KeyEvent.KEYCODE_INFO);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, bottomSheetState());
        View sheet = activity.findViewById(R.id.bottom_sheet);
        assertEquals("1. Первый пример", text(sheet, R.id.infoChannel));
        assertEquals(now.getName(), text(sheet, R.id.infoCurEpg));
        assertEquals(now.getTTime(), text(sheet, R.id.infoCurTime));
        // The next programme's time field holds the current programme's end time.
        assertEquals(now.getTTimeTo(), text(sheet, R.id.infoNextTime));
        await("next", () -> text(sheet, R.id.infoNextEpg).equals(next.getName()));

        advance(Duration.ofSeconds(5));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, bottomSheetState());
    }

    /**
     * Genre 3 narrows the list to three channels and retitles it. Genre 5, which has no channels,
     * only shows a toast and keeps the previous list of three.
     */
    @Test
    public void genreFiltersAndTitlesTheList() {
        launch();
        chooseGenre(3);
        assertEquals("Новости", text(activity.getWindow().getDecorView(), R.id.channelGroupTitle));
        assertEquals(3, channels().getAdapter().getItemCount());

        chooseGenre(5);
        assertEquals("Не найдено каналов в категории \"Детские\"", ShadowToast.getTextOfLatestToast());
        assertEquals(3, channels().getAdapter().getItemCount());
    }

    /**
     * The yellow key adds the selected channel to favourites with a toast, a set_fav call for
     * channel 1 and a star; a second press removes it, leaving the device's favourites on the
     * portal empty.
     */
    @Test
    public void yellowKeyTogglesFavourite() {
        launch();
        playFirstRow();
        press(KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals("Первый пример добавлен в избранное", ShadowToast.getTextOfLatestToast());
        await("set_fav", () -> portal.calls("set_fav").size() == 1);
        assertEquals("1", portal.calls("set_fav").get(0).get("fav_ch"));
        await("star", () -> row(0).findViewById(R.id.channelFavImage).getVisibility() == View.VISIBLE);

        press(KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals("Первый пример удален из избранного", ShadowToast.getTextOfLatestToast());
        await("set_fav", () -> portal.calls("set_fav").size() == 2);
        assertTrue(portal.device(AppDelegate.MacAddress).favourites.isEmpty());
        await("no star", () -> row(0).findViewById(R.id.channelFavImage).getVisibility() == View.GONE);


        // a refreshed list: same ids, the first channel now a favourite
        List<Channel> shown = field(fragment(), "mChannels");
        // A Gson round trip makes new Channel objects with the same ids, so the adapter gets
        // instances it does not hold yet.
        List<Channel> refreshed = new Gson().fromJson(new Gson().toJson(shown), new TypeToken<List<Channel>>() {}.getType());
        refreshed.get(0).setFav(1);
        ((ChannelsAdapter) channels().getAdapter()).setChannels(refreshed);
        advance(Duration.ofMillis(10));
        // The star follows the new data and the holder is bound to the new object, so setChannels
        // rebinds rows even when the ids are unchanged.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.channelFavImage).getVisibility());
        assertSame(refreshed.get(0), ((ChannelsAdapter.ViewHolder) channels().findViewHolderForAdapterPosition(0)).mChannel);
    }

    /**
     * Channel up plays channel 2 after the usual delay. A digit key shows the typed number, which
     * later gives way to channel 5, and left opens the drawer.
     */
    @Test
    public void remoteKeysSwitchChannelsAndOpenTheDrawer() {
        launch();
        playFirstRow();
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        advance(Duration.ofMillis(1600));
        assertEquals("http://stream.provider.example/live/2.m3u8", playing());

        press(KeyEvent.KEYCODE_5);
        TextView typed = activity.findViewById(R.id.gotoChannelTextView);
        assertEquals("5", typed.getText().toString());
        assertEquals(View.VISIBLE, typed.getVisibility());
        // At 2490 ms the typed digit still shows; 1600 ms later it is gone and channel 5 is
        // playing.
        advance(Duration.ofMillis(2490));
        assertEquals(View.VISIBLE, typed.getVisibility());
        advance(Duration.ofMillis(1600));
        assertEquals("http://stream.provider.example/live/5.m3u8", playing());
        assertEquals(View.GONE, typed.getVisibility());

        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // settle() lets the drawer animation finish, so isDrawerOpen reports the final state.
        settle();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /**
     * The balance shows at start. After the portal's stored balance changes and ten minutes pass,
     * the header shows the new value with two decimals.
     */
    @Test
    public void balanceAtStartAndEveryTenMinutes() {
        launch();
        await("balance", () -> header(R.id.balanceTextView).equals("Баланс: 120.50 руб."));
        portal.device(AppDelegate.MacAddress).account.balance = 99;
        advance(Duration.ofMinutes(10));
        await("new balance", () -> header(R.id.balanceTextView).equals("Баланс: 99.00 руб."));
    }

    /**
     * After five minutes a dialog shows the portal's message; its positive button sends
     * confirm_event with event id 1, which the portal records for this device.
     */
    @Test
    public void watchdogMessageIsShownAndConfirmed() {
        launch();
        advance(Duration.ofMinutes(5));
        await("message", () -> latestDialog() != null);
        assertTrue(message().contains("плановые работы"));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        await("confirm", () -> portal.device(AppDelegate.MacAddress).confirmed.contains(1));
        assertEquals("1", portal.calls("confirm_event").get(0).get("event_active_id"));
    }

    /**
     * After stop and three idle hours a dialog appears; OK keeps the app open. When a second idle
     * dialog goes unanswered, the activity is finishing a minute later.
     */
    @Test
    public void idleCheckClosesTheAppUnlessOkIsPressed() {
        launch();
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        advance(Duration.ofHours(3));
        await("idle dialog", () -> message().startsWith("Достигнут лимит"));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        advance(Duration.ofMinutes(1));
        assertFalse(activity.isFinishing());

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        advance(Duration.ofHours(3));
        await("idle dialog", () -> portal.calls("get_update").size() == 2 && message().startsWith("Достигнут лимит"));
        advance(Duration.ofMinutes(1));
        assertTrue(activity.isFinishing());
    }

    /**
     * With decoder_hardware on, the stream goes to the platform VideoView. An error shows a toast,
     * is sent as video_error with readable texts, and playback restarts 15 s later.
     */
    @Test
    public void videoErrorIsReportedAndRetried() {
        settings().edit().putBoolean("decoder_hardware", true).commit();
        launch();
        row(0).requestFocus();
        advance(Duration.ofMillis(1500));
        VideoView video = activity.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://stream.provider.example/live/1.m3u8", shadow.getVideoPath());

        // Playback is stopped first, so a START state after 15 s can only come from the retry.
        video.stopPlayback();
        // The two error codes reach the portal as their descriptions, not as numbers.
        shadow.getOnErrorListener().onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("Не удалось воспроизвести видео", ShadowToast.getTextOfLatestToast());
        await("video_error", () -> portal.calls("video_error").size() == 1);
        Map<String, String> error = portal.calls("video_error").get(0);
        assertEquals("1", error.get("ch_id"));
        assertEquals("Unspecified media player error.", error.get("what"));
        assertEquals("File or network related operation errors.", error.get("extra"));

        advance(Duration.ofSeconds(15));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }

    /**
     * Channel down starts TvTestActivity. Cancelling returns to channel 1. Running the test
     * returns packet 2, after which channel 8 plays and the channel list is loaded a second time.
     */
    @Test
    public void tvTestGrantsThePacketOfAChannelOutsideIt() {
        launch();
        playFirstRow();
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        advance(Duration.ofMillis(1600));
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvTestActivity.class.getName(), test.getComponent().getClassName());

        // cancel: back to the TV screen and the channel that played
        controller.pause();
        // The result is delivered between pause and resume, as when a started screen closes over
        // the activity.
        shadowOf(activity).receiveResult(test, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://stream.provider.example/live/1.m3u8", playing());

        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        advance(Duration.ofMillis(1600));
        test = shadowOf(activity).getNextStartedActivity();
        ActivityController<TvTestActivity> testScreen = Robolectric.buildActivity(TvTestActivity.class, test).setup();
        testScreen.get().findViewById(R.id.startTestButton).performClick();
        await("test started", () -> testScreen.get().isFinishing());
        assertEquals(1, portal.calls("start_test").size());
        Intent result = shadowOf(testScreen.get()).getResultIntent();
        // The granted packet comes back as the tv_packet extra.
        assertEquals(2, result.getIntExtra("tv_packet", 0));

        controller.pause();
        shadowOf(activity).receiveResult(test, Activity.RESULT_OK, result);
        controller.resume();
        assertEquals("http://stream.provider.example/live/8.m3u8", playing());
        await("reload", () -> portal.calls("get_all_channels").size() == 2);
    }

    /**
     * A query on the remote port returns an HTML page echoing the URI and the parameter, then
     * switches to channel 3; volume=up raises the music stream by one step.
     */
    @Test
    public void remotePortSwitchesChannelAndSetsVolume() throws Exception {
        launch();
        String page = remote("channel=3");
        assertTrue(page, page.contains("<b>URI</b> = /") && page.contains("<b>channel</b> = 3"));
        advance(Duration.ofMillis(1600));
        assertEquals("http://stream.provider.example/live/3.m3u8", playing());
        // "Спорт" holds channels 5 and 8 alone
        chooseGenre(4);
        remote("channel=8");
        // The genre holds two channels, so channel=8 chooses by channel number, not by position in
        // the list.
        advance(Duration.ofMillis(10));
        assertEquals("Спорт Экстра", selected().getName());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is set to 3 first, so one step up gives a known 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        remote("volume=up");
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The wifi lock is held while the activity is active and released on pause. Account and
     * privacy open links, and the app stays open when no app can handle them. A settings result
     * brings the large theme and large row text.
     */
    @Test
    public void drawerItemsAndSettingsResult() {
        launch();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_account, 0);
        assertEquals("https://account.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        assertEquals("http://provider.example/files/privacy.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // From here neither link resolves, and the app must stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        nav.getMenu().performIdentifierAction(R.id.nav_account, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        assertFalse(activity.isFinishing());

        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        settings().edit().putBoolean("ui_large", true).commit();
        controller.pause();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.resume();
        advance(Duration.ofMillis(10));
        // The activity is read again from the controller, so the checks use the instance it now
        // holds with the large theme.
        activity = controller.get();
        assertEquals(R.style.AppTheme_Large, (int) field(activity, "themeId"));
        await("channels", () -> channels().getChildCount() > 0);
        TextView name = row(0).findViewById(R.id.channelNameTextView);
        // The row text size must equal the large dimension within 0.1.
        assertEquals(activity.getResources().getDimension(R.dimen.channel_title_font_size_large), name.getTextSize(), 0.1);
    }

    /**
     * The headers resource gives two entries. Clicking every row of the decoder fragment turns all
     * four switches on, so each starts off. The about fragment shows the version.
     */
    @Test
    public void settingsHeadersAndSwitches() {
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<PreferenceActivity.Header> list = new java.util.ArrayList<>();
        headers.onBuildHeaders(list);
        assertEquals(2, list.size());

        Intent decoder = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.DecoderPreferenceFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, decoder).setup().get();
        // With EXTRA_NO_HEADERS the decoder fragment is shown alone, so it is the first fragment.
        ListView prefs = screen.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            prefs.performItemClick(prefs.getAdapter().getView(i, null, prefs), i, i);
        }
        for (String key : new String[]{"decoder_hardware", "multicast", "continuous", "ui_large"}) {
            assertTrue(key, settings().getBoolean(key, false));
        }

        // Copying the decoder intent keeps EXTRA_NO_HEADERS and replaces only the fragment name.
        Intent about = new Intent(decoder).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.AboutPreferenceFragment.class.getName());
        SettingsActivity aboutScreen = Robolectric.buildActivity(SettingsActivity.class, about).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) aboutScreen.getFragmentManager().getFragments().get(0);
        assertEquals("1.15.36", fragment.findPreference("version").getSummary());
    }
}
