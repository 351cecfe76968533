/*
 * Runs a TV player screen. It fetches the subscriber profile, then the channel list and genres
 * through Retrofit, and plays the highlighted channel through either the platform VideoView or
 * LibVLC, chosen on each call by the decoder_hardware preference. Each playChannel run also loads
 * that channel's program guide. Focus, clicks and keys from the channel and guide adapters, remote
 * keys passed to onKeyDown, touch gestures and query parameters sent to an embedded HTTP server
 * all end by changing mSelectedChannel or the seek state and posting Runnables on one main-looper
 * Handler. That handler debounces channel starts, digit entry and seeks, auto-hides the bottom
 * info sheet and drives the periodic balance, message, row-refresh and idle checks. Archive
 * recordings and a pause-based timeshift replace the live stream while mArchivePlay is set, and
 * the screen switches between preview and fullscreen by applying one of two ConstraintSets.
 */
package ru.sollevia.iptv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sollevia.iptv.api.ArchiveService;
import ru.sollevia.iptv.api.ChannelService;
import ru.sollevia.iptv.api.EpgService;
import ru.sollevia.iptv.api.ProfileService;
import ru.sollevia.iptv.api.ServiceGenerator;
import ru.sollevia.iptv.api.WatchdogService;
import ru.sollevia.iptv.models.Channel;
import ru.sollevia.iptv.models.ChannelResponse;
import ru.sollevia.iptv.models.Epg;
import ru.sollevia.iptv.models.Event;
import ru.sollevia.iptv.models.Genre;
import ru.sollevia.iptv.models.Profile;
import ru.sollevia.iptv.models.Update;

/**
 * Implements both adapters' listener interfaces, so onItemFocusChange and onItemClick are
 * overloaded for a Channel row or an Epg row, while onKey and onItemKey are the key hooks of the
 * channel list and the guide. Retrofit callbacks, view listeners and handler posts all run on the
 * main thread, so the shared fields below are not locked; only IptvHTTPD.serve runs elsewhere and
 * hands channel changes back through the handler.
 */
public class IptvFragment extends Fragment implements ChannelsAdapter.OnItemFocusChangeListener, EpgAdapter.OnItemFocusChangeListener {

    private static final String TAG = "IptvFragment";
    /**
     * Port the embedded IptvHTTPD listens on; a new server is started in onResume and stopped in
     * onPause.
     */
    private static final int IPTV_HTTPD_PORT = 8085;

    /**
     * Set by the first Back press in preview mode and cleared by a handler post 2000 ms later; a
     * second Back inside that window finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * True while the fullscreen constraint set is applied. Many paths branch on it: channel-row
     * focus starts playback only when it is false, Menu opens the genre dialog only when it is
     * false, and Enter or Back in fullscreen return to preview.
     */
    public Boolean isFullscreen = false;

    /**
     * Preview holds the inflated layout unchanged; the fullscreen set is the same snapshot with
     * videoView pinned to all four parent edges and the channel list inset by 32 on each side,
     * both built in onCreateView and applied by toggleLayout.
     */
    private final ConstraintSet mPreviewConstraintSet = new ConstraintSet();
    private final ConstraintSet mFullscreenConstraintSet = new ConstraintSet();
    private ConstraintLayout mConstraintLayout;

    /**
     * Genres from the server with a "fav" pseudo-genre inserted at index 1; null until the genres
     * request answers.
     */
    private List<Genre> mGenres;
    /**
     * The list being shown and navigated. While a genre filter is active it holds the subset and
     * mAllChannels holds the full list; with no filter mAllChannels is null.
     */
    private List<Channel> mChannels;
    private List<Channel> mAllChannels;
    /**
     * Guide entries of the channel last passed to loadEpg; null while that request is pending,
     * empty when the server returned no body.
     */
    private List<Epg> mEpgList;

    /**
     * Services are created once per fragment instance at field initialisation and reused for every
     * request of their kind.
     */
    EpgService mEpgService = ServiceGenerator.createService(EpgService.class);
    /**
     * mSelectedChannel is the highlighted channel that the next playChannel run will start;
     * mPlayChannel is the channel whose stream was actually started; mSelectedEpg is the guide
     * entry with focus, and null makes selectedEpgIdx fall back to the entry on air.
     */
    private Channel mSelectedChannel;
    private Channel mPlayChannel;
    private Epg mSelectedEpg;

    private View mBottomSheet;
    /**
     * Null when the activity layout has no bottom_sheet view; both showBottomInfo overloads then
     * return at once.
     */
    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Channel number being entered from digit keys, built up in decimal; 0 means no entry is
     * pending, and gotoChannel resets it to 0 after each attempt.
     */
    private int gotoChannelNumber;
    private TextView gotoChannelTextView;
    private TextView channelGroupTitle;
    private ImageView mPauseImage;
    private ImageView mTimeshiftImage;
    private ProgressBar channelProgressBar;
    private RecyclerView channelsRecyclerView;
    private RecyclerView epgRecyclerView;
    private ChannelsAdapter mChannelAdapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    private Profile mProfile;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;
    private VideoView mVideoView;

    private OnFragmentInteractionListener mListener;
    /**
     * Times of the last accepted Up and Down presses, shared by the channel list (onKey) and the
     * guide (onItemKey) for throttling: a first press needs 400 ms since the last accepted one, a
     * held-key repeat 100 ms.
     */
    private long mLastUpKeyTime;
    private long mLastDownKeyTime;

    /**
     * True while an archive recording or a timeshift stream plays instead of live. playChannel
     * clears it; while it is set, seeking is enabled and leaving fullscreen asks for confirmation
     * first.
     */
    private boolean mArchivePlay = false;
    /**
     * Single main-looper handler for every delayed task in this class; onDestroyView drops all its
     * pending work at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending seek state in milliseconds: position and duration are captured from the player on
     * the first seek press and are null when no seek is pending; the delta is the current step
     * size, reset to 5000 after each applied seek.
     */
    private Integer mSeekDuration;
    private Integer mSeekPosition;
    private Integer mSeekDelta = 5000;
    /**
     * Applies the accumulated seek 700 ms after the last seek key, so a burst of presses becomes a
     * single player seek. The VideoView path requires both canSeekForward and canSeekBackward and
     * the VLC path isSeekable; otherwise the position is dropped. The state is cleared either way,
     * so the next press starts from the real player position.
     */
    private final Runnable doSeek = () -> {
        showBottomInfo(mSelectedEpg);
        if (isHardwareDecoder()) {
            if (mVideoView != null && mSeekPosition != null && mVideoView.canSeekForward() && mVideoView.canSeekBackward()) {
                mVideoView.seekTo(mSeekPosition);
            }
        } else {
            if (mMediaPlayer != null && mSeekPosition != null && mMediaPlayer.isSeekable()) {
                mMediaPlayer.setTime(mSeekPosition);
            }
        }
        mSeekPosition = null;
        mSeekDuration = null;
        mSeekDelta = 5000;
    };

    /**
     * Kept so loadEpg can cancel the previous guide request when channels change quickly; a
     * cancelled Retrofit call reports onFailure, so an earlier channel's guide cannot replace the
     * current one's.
     */
    private Call<List<Epg>> mEpgRequest;

    /**
     * Gate for selectEpg: false from the start of each playChannel run until the guide response
     * arrives. selectChannel sets it true only when the highlighted channel is the playing one,
     * because mEpgList always belongs to the channel playChannel last loaded.
     */
    private boolean mEpgLoaded = false;

    /**
     * Stops whichever player is active, refuses to continue while the balance shows a debt,
     * reloads the guide, then starts mSelectedChannel's stream if the profile's TV packet covers
     * it, otherwise launches TvTestActivity for a result. Focus changes post it 1500 ms ahead, so
     * scrolling through rows starts only the row where focus rests; run directly from onResume,
     * clicks and archive exit.
     */
    private final Runnable playChannel = new Runnable() {
        @Override
        public void run() {
            try {
                mArchivePlay = false;
                mTrueArchive = false;

                // Read once so the stop above and the start below go to the same player even if
                // the preference changes meanwhile.
                boolean hardwareDecoder = isHardwareDecoder();

                if (hardwareDecoder) {
                    mVideoView.stopPlayback();
                } else {
                    mMediaPlayer.stop();
                }

                // Any "-" in the balance text is taken as a debt. The dialog offers to open the
                // account page in a browser, toasting the error if no browser exists, or to finish
                // the activity; balance stays null until the first balance response, so playback
                // is not blocked before that.
                if (!TextUtils.isEmpty(balance) && balance.contains("-")) {
                    new AlertDialog.Builder(requireContext())
                            .setMessage("Ваш " + balance.toLowerCase() + " Для продолжения просмотра пополните счет.")
                            .setCancelable(true)
                            .setPositiveButton("Открыть личный кабинет", (dialog, id) -> {
                                dialog.cancel();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cabinet.example/"));
                                try {
                                    startActivity(browserIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getContext(), "Browser fail " + e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton("Закрыть приложение", (dialog, id) -> {
                                dialog.cancel();
                                requireActivity().finish();
                            })
                            .show();
                    // Returns with both players stopped and mPlayChannel unchanged, so the guide
                    // is not reloaded either.
                    return;
                }

                // Blocks moving right into the guide until the new channel's guide has arrived.
                mEpgLoaded = false;
                loadEpg(mSelectedChannel.getId());

                if (isFullscreen) {
                    showBottomInfo(mSelectedChannel);
                }

                if (mSelectedChannel != null) {
                    // The profile's packet number must be at least the channel's packet id: for
                    // example packet 2 plays channels with packet id 1 or 2, while packet id 3
                    // opens the test activity, whose result is handled in onActivityResult.
                    if (mProfile.getTvPacket() >= mSelectedChannel.getPacketId()) {
                        try {
                            if (hardwareDecoder) {
                                mVideoView.setVideoPath(mSelectedChannel.getCmd());
                                mVideoView.start();
                            } else {
                                // A Media is created per start and released right after setMedia,
                                // since the player keeps its own reference to it; the same pattern
                                // is used for archive and timeshift links.
                                Media m = new Media(mLibVLC, Uri.parse(mSelectedChannel.getCmd()));
                                mMediaPlayer.setMedia(m);
                                m.release();
                                mMediaPlayer.play();
                            }
                            // Recorded only after the start calls return without throwing, so a
                            // failed start keeps pointing at the previous channel.
                            mPlayChannel = mSelectedChannel;
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, mSelectedChannel.getName());
                            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, String.valueOf(mSelectedChannel.getGenre()));
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "channel");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        startActivityForResult(new Intent(requireContext(), TvTestActivity.class), RC_TV_TEST);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hides the info sheet and also stops the once-a-second position refresher. It is posted 5000
     * ms after every showBottomInfo and also run directly wherever the sheet must close at once.
     */
    private final Runnable hideBottomInfo = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(hideBottomInfo);
            handler.removeCallbacks(updatePlaybackPosition);
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    };

    /**
     * Fills the sheet's next-time field with elapsed and total time and sets the progress bar,
     * then reposts itself every second until hideBottomInfo removes it. While a seek is pending it
     * shows the pending target instead of the player position; for example cur 754000 and duration
     * 3600000 ms read "12:34 / 1:00:00".
     */
    private final Runnable updatePlaybackPosition = new Runnable() {
        @Override
        public void run() {
            try {
                TextView infoNextEpgTime = mBottomSheet.findViewById(R.id.infoNextTime);
                ProgressBar infoProgress = mBottomSheet.findViewById(R.id.infoProgress);
                boolean isHardware = isHardwareDecoder();
                int cur = mSeekPosition != null ? mSeekPosition : (isHardware ? mVideoView.getCurrentPosition() : (int) mMediaPlayer.getTime());
                int duration = mSeekDuration != null ? mSeekDuration : (isHardware ? mVideoView.getDuration() : (int) mMediaPlayer.getLength());
                infoNextEpgTime.setText(DateUtils.formatElapsedTime(cur / 1000) + " / " + DateUtils.formatElapsedTime(duration / 1000));
                infoProgress.setMax(duration);
                infoProgress.setProgress(cur);
                // The repost is inside the try, so an exception above ends the loop until the next
                // showBottomInfo(Epg) starts it again.
                handler.postDelayed(updatePlaybackPosition, 1000);
            } catch (Exception e) {
                Log.e(TAG, "updatePlaybackPosition", e);
            }
        }
    };

    /**
     * Last non-empty balance text from the server; playChannel looks for "-" in it before starting
     * a stream.
     */
    private String balance;

    ProfileService profileService = ServiceGenerator.createService(ProfileService.class);

    /**
     * Fetches the balance and reschedules itself every 10 minutes whatever the outcome;
     * loadProfile posts the first run 1 ms after the profile arrives. A non-empty answer is stored
     * and written into the navigation drawer's balance text.
     */
    private final Runnable updateBalance = new Runnable() {
        @Override
        public void run() {
            profileService.getBalance(AppDelegate.MacAddress)
                    .enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                            String balance = response.body();
                            Log.d(TAG, "Update balance " + balance);
                            // An empty or missing body keeps the previous balance rather than
                            // clearing it.
                            if (!TextUtils.isEmpty(balance)) {
                                IptvFragment.this.balance = balance;
                                try {
                                    NavigationView navigationView = requireActivity().findViewById(R.id.nav_view);
                                    TextView balanceTextView = navigationView.findViewById(R.id.balanceTextView);
                                    if (balanceTextView != null) {
                                        balanceTextView.setText(IptvFragment.this.balance);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Fail update balance textview");
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                            Log.e(TAG, "Balance check error", t);
                        }
                    });
            handler.postDelayed(updateBalance, 1000 * 60 * 10);
        }
    };

    WatchdogService watchdogService = ServiceGenerator.createService(WatchdogService.class);
    /**
     * Holds the current server message dialog, so a new message is skipped while the previous
     * dialog is still showing.
     */
    AlertDialog watchdogDialog = null;

    /**
     * Polls the server for a message every 10 minutes, first 5 minutes after the profile loads. A
     * non-empty message is shown as HTML; dismissing the dialog in any way, not only with OK,
     * sends a confirmation with the event id, and its result is ignored.
     */
    private final Runnable getMessages = new Runnable() {
        @Override
        public void run() {
            watchdogService.getEvents(AppDelegate.MacAddress)
                    .enqueue(new Callback<Event>() {
                        @Override
                        public void onResponse(@NonNull Call<Event> call, @NonNull Response<Event> response) {
                            Event event = response.body();
                            if (event != null && !TextUtils.isEmpty(event.getMsg())) {
                                if (watchdogDialog == null || watchdogDialog.isShowing() == false) {
                                    watchdogDialog = new AlertDialog.Builder(requireActivity())
                                            .setTitle("Оповещение")
                                            .setMessage(Html.fromHtml(event.getMsg()))
                                            .setIcon(R.mipmap.ic_launcher_tv)
                                            .setPositiveButton("ОК", (dialogInterface, i) -> {
                                                dialogInterface.dismiss();
                                            }).setOnDismissListener((dialog) -> {
                                                watchdogService.confirmEvent(AppDelegate.MacAddress, event.getId()).enqueue(new Callback<Event>() {
                                                    @Override
                                                    public void onResponse(Call<Event> call, Response<Event> response) {

                                                    }

                                                    @Override
                                                    public void onFailure(Call<Event> call, Throwable t) {

                                                    }
                                                });
                                            }).create();
                                    watchdogDialog.show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Event> call, @NonNull Throwable t) {
                            Log.e(TAG, "Watchdog event error", t);
                        }
                    });
            handler.postDelayed(getMessages, 1000 * 60 * 10);
        }
    };

    /**
     * Once a minute refreshes the current-program line and viewer count of the rows that are
     * completely visible, reposting itself even when the list is not yet created.
     */
    private final Runnable updateChannels = new Runnable() {
        @Override
        public void run() {
            if (channelsRecyclerView != null) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) channelsRecyclerView.getLayoutManager();
                int first = Objects.requireNonNull(linearLayoutManager).findFirstCompletelyVisibleItemPosition();
                int last = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                for (int t = first; t <= last; t++) {
                    ChannelsAdapter.ViewHolder viewHolder = (ChannelsAdapter.ViewHolder) channelsRecyclerView.findViewHolderForAdapterPosition(t);
                    if (viewHolder != null) {
                        viewHolder.updateEpg();
                        viewHolder.updateViewers();
                    }
                }
            }
            handler.postDelayed(updateChannels, 1000 * 60);
        }
    };

    /**
     * Private preferences file holding the first-run flag; the decoder, multicast and continuous
     * settings are read from the default shared preferences instead.
     */
    SharedPreferences preferences = null;

    /**
     * Linear search for the selected channel's id in the current list. On a match it swaps
     * mSelectedChannel for the instance in that list, so later indexOf and notifyItemChanged calls
     * find it; when nothing matches or nothing is loaded it returns 0, making callers fall back to
     * the first row.
     */
    private int selectedChannelIdx() {
        if (mSelectedChannel != null && mChannels != null) {
            for (int t = 0; t < mChannels.size(); t++) {
                if (Objects.equals(mSelectedChannel.getId(), (mChannels.get(t).getId()))) {
                    mSelectedChannel = mChannels.get(t);
                    return t;
                }
            }
        }
        return 0;
    }

    /**
     * Scrolls the list near the selected channel at once, then posts doSelectChannel 1 ms later so
     * the focus request runs after the list has laid out the target row.
     */
    public void selectChannel() {
        handler.removeCallbacks(doSelectChannel);
        mEpgLoaded = mSelectedChannel != null && mPlayChannel != null && Objects.equals(mSelectedChannel.getId(), mPlayChannel.getId());
        if (channelsRecyclerView != null) {
            // scroll in pages of six rows so the selected channel lands on a page edge
            int selectedIdx = selectedChannelIdx();
            // Example: selected index 14 gives page 2 and pos 12; if 14 lies below the first
            // visible row (say 6), pos becomes 17, the last row of that page, so moving down
            // brings the page's end into view, while moving up targets its first row. The result
            // is clamped to the last index.
            int page = ((int) Math.floor(selectedIdx * 1.0 / 6));
            int pos = page * 6;
            if (selectedIdx > ((LinearLayoutManager) Objects.requireNonNull(channelsRecyclerView.getLayoutManager())).findFirstVisibleItemPosition()) {
                pos = (page + 1) * 6 - 1;
            }
            if (mChannels != null && pos >= mChannels.size()) {
                pos = mChannels.size() - 1;
            }
            channelsRecyclerView.scrollToPosition(pos);
            handler.postDelayed(doSelectChannel, 1);
        }
    }

    // Handler call scroller
    Runnable doSelectChannel = new Runnable() {
        @Override
        public void run() {
            if (mSelectedChannel == null) {
                return;
            }

            int selectedIdx = selectedChannelIdx();
            int page = ((int) Math.floor(selectedIdx * 1.0 / 6));
            int pos = page * 6;
            if (selectedIdx > ((LinearLayoutManager) Objects.requireNonNull(channelsRecyclerView.getLayoutManager())).findFirstVisibleItemPosition()) {
                pos = (page + 1) * 6 - 1;
            }
            channelsRecyclerView.scrollToPosition(pos);
            RecyclerView.ViewHolder view = channelsRecyclerView.findViewHolderForItemId(mSelectedChannel.getId());
            if (view != null) {
                view.itemView.requestFocus();
            }
        }
    };

    /**
     * Focuses the guide row for the selected entry, or the guide list itself when that row is not
     * bound yet, so focus still leaves the channel list.
     */
    Runnable doSelectEpg = new Runnable() {
        @Override
        public void run() {
            RecyclerView.ViewHolder view = epgRecyclerView.findViewHolderForAdapterPosition(selectedEpgIdx());
            if (view != null) {
                view.itemView.requestFocus();
            } else {
                epgRecyclerView.requestFocus();
            }
        }
    };

    // Handler call scroller
    public void selectEpg() {
        // Does nothing until the highlighted channel's guide is loaded, or when there is no entry
        // to select (index -1).
        handler.removeCallbacks(doSelectEpg);
        if (!mEpgLoaded) return;
        int position = selectedEpgIdx();
        if (epgRecyclerView != null && position != -1) {
            epgRecyclerView.scrollToPosition(position);
            handler.postDelayed(doSelectEpg, 1);
        }
    }

    /**
     * Scrolls the guide to the selected entry after 1 ms, letting a just-set adapter lay out
     * first. With offsetOption the entry is placed a third of the list's height below its top: a
     * 900 px list puts it 300 px down; otherwise the list scrolls only as far as needed to show
     * it.
     */
    public void scrollEpg(boolean offsetOption) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = selectedEpgIdx();
                if (epgRecyclerView != null && position != -1) {
                    if (offsetOption) {
                        ((LinearLayoutManager) Objects.requireNonNull(epgRecyclerView.getLayoutManager())).scrollToPositionWithOffset(position, epgRecyclerView.getMeasuredHeight() / 3);
                    } else {
                        epgRecyclerView.scrollToPosition(position);
                    }
                }
            }
        }, 1);
    }

    /**
     * Returns -1 without a guide, the focused entry's index when one is set (also -1 if it is not
     * in this list), otherwise the last entry that started before now. Scanning backwards over
     * starts 100, 200, 300 with now 250 gives index 1; if every entry starts later, the result is
     * 0.
     */
    private int selectedEpgIdx() {
        if (mEpgList == null || mEpgList.isEmpty()) {
            return -1;
        }
        if (mSelectedEpg != null) {
            return mEpgList.indexOf(mSelectedEpg);
        }
        // Seconds since the epoch, the unit of getStartTimestamp (loadEpg multiplies it by 1000 to
        // get milliseconds).
        int now = (int) (System.currentTimeMillis() / 1000);
        int index = 0;
        for (int t = mEpgList.size() - 1; t >= 0; t--) {
            if (mEpgList.get(t).getStartTimestamp() < now) {
                index = t;
                break;
            }
        }
        return index;
    }

    /**
     * Arguments are an empty bundle; the fragment takes all its data from the network and
     * preferences.
     */
    public static IptvFragment newInstance() {
        IptvFragment fragment = new IptvFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public IptvFragment() {
    }

    /**
     * Read on every call, so a changed setting applies at the next stream start, pause or seek;
     * both players exist regardless.
     */
    private boolean isHardwareDecoder() {
        return PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext()).getBoolean("decoder_hardware", false);
    }

    private boolean isMulticast() {
        return PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext()).getBoolean("multicast", false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = requireContext().getSharedPreferences("ru.sollevia.iptv", 0);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppDelegate.getContext());
    }

    /**
     * Creates both players for each view: LibVLC always, and the VideoView also serves as VLC's
     * output surface once onResume attaches it. Listeners route taps, keys and player events into
     * the shared state, and loadProfile starts the profile, channels and genres chain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_iptv, container, false);
        mVideoView = root.findViewById(R.id.videoView);
        mTimeshiftImage = root.findViewById(R.id.timeshiftImage);
        mPauseImage = root.findViewById(R.id.pauseImage);
        View menuLabel = root.findViewById(R.id.menuLabel);
        menuLabel.setOnClickListener((view) -> {
            if (!isFullscreen) {
                showGenreDialog();
            }
        });

        mLibVLC = new LibVLC(requireContext());
        mMediaPlayer = new MediaPlayer(mLibVLC);
        // VLC events drive the pause and timeshift overlays. The pause image is hidden first on
        // every event, so only a Paused event leaves it visible.
        mMediaPlayer.setEventListener(event -> {
            mPauseImage.setVisibility(View.GONE);
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    mTimeshiftImage.setVisibility(mArchivePlay ? View.VISIBLE : View.GONE);
                    mTimeshiftImage.bringToFront();
                    mPauseImage.setVisibility(View.GONE);
                    break;
                case MediaPlayer.Event.Paused:
                    mPauseImage.setVisibility(View.VISIBLE);
                    mPauseImage.bringToFront();
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.d(TAG, "MediaPlayerEndReached");
                    break;
            }
        });

        // Keeps VLC's output size equal to the view's size, for example when toggleLayout
        // stretches it to fullscreen.
        mVideoView.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        mMediaPlayer.getVLCVout().setWindowSize(right - left, bottom - top));

        channelGroupTitle = root.findViewById(R.id.channelGroupTitle);
        channelProgressBar = root.findViewById(R.id.channelProgressBar);
        channelsRecyclerView = root.findViewById(R.id.channelsRecyclerView);
        epgRecyclerView = root.findViewById(R.id.epgRecyclerView);
        gotoChannelTextView = root.findViewById(R.id.gotoChannelTextView);
        gotoChannelTextView.setVisibility(View.GONE);

        mConstraintLayout = root.findViewById(R.id.activity_main);

        // Both sets are cloned before any change, so applying the preview set restores the
        // inflated layout exactly.
        mPreviewConstraintSet.clone(mConstraintLayout);
        mFullscreenConstraintSet.clone(mConstraintLayout);

        mFullscreenConstraintSet.clear(R.id.videoView);
        mFullscreenConstraintSet.connect(R.id.videoView, ConstraintSet.LEFT, R.id.activity_main, ConstraintSet.LEFT, 0);
        mFullscreenConstraintSet.connect(R.id.videoView, ConstraintSet.RIGHT, R.id.activity_main, ConstraintSet.RIGHT, 0);
        mFullscreenConstraintSet.connect(R.id.videoView, ConstraintSet.TOP, R.id.activity_main, ConstraintSet.TOP, 0);
        mFullscreenConstraintSet.connect(R.id.videoView, ConstraintSet.BOTTOM, R.id.activity_main, ConstraintSet.BOTTOM, 0);

        mFullscreenConstraintSet.clear(R.id.channelsRecyclerView);
        mFullscreenConstraintSet.connect(R.id.channelsRecyclerView, ConstraintSet.START, R.id.activity_main, ConstraintSet.START, 32);
        mFullscreenConstraintSet.connect(R.id.channelsRecyclerView, ConstraintSet.END, R.id.activity_main, ConstraintSet.END, 32);
        mFullscreenConstraintSet.connect(R.id.channelsRecyclerView, ConstraintSet.TOP, R.id.activity_main, ConstraintSet.TOP, 32);
        mFullscreenConstraintSet.connect(R.id.channelsRecyclerView, ConstraintSet.BOTTOM, R.id.activity_main, ConstraintSet.BOTTOM, 32);

        // Not focusable in preview so D-pad focus stays in the lists; toggleLayout(true) makes it
        // focusable and focuses it.
        mVideoView.setFocusable(false);
        mVideoView.setOnClickListener((v) -> {
            if (mArchivePlay) {
                confirmArchiveExit();
            } else {
                toggleLayout(!isFullscreen);
            }
        });

        // onDown in GestureListener returns true, which makes the detector receive the rest of
        // each gesture and recognise taps and double taps.
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        // Keys reaching the video in fullscreen. Back is consumed only during archive playback,
        // where it asks before returning to live; otherwise it is returned unhandled for other
        // handlers. Up and Down close the sheet and show the channel list over the video,
        // highlighting the playing channel.
        mVideoView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (mArchivePlay && event.getAction() == KeyEvent.ACTION_DOWN) {
                            confirmArchiveExit();
                        }
                        return mArchivePlay;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        hideBottomInfo.run();
                        channelsRecyclerView.setVisibility(View.VISIBLE);
                        channelsRecyclerView.bringToFront();
                        mSelectedChannel = mPlayChannel;
                        selectChannel();
                        return true;
                }
                return false;
            }
        });

        // Handles VideoView playback errors. With a playing channel, it maps what and extra to
        // text and reports them to the server with the channel id, ignoring the result. Returning
        // true marks the error as handled, so VideoView shows no dialog of its own and does not
        // call the completion listener.
        mVideoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "View error");
                if (mChannelService != null && mPlayChannel != null) {
                    String error = "Low-level system error.";
                    switch (what) {
                        case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            error = "Unspecified media player error.";
                            break;
                        case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                            error = "Media server died.";
                            break;
                    }
                    String description = "Low-level system error.";
                    switch (extra) {
                        case android.media.MediaPlayer.MEDIA_ERROR_IO:
                            description = "File or network related operation errors.";
                            break;
                        case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                            description = "Bitstream is not conforming to the related coding standard or file spec.";
                            break;
                        case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                            description = "The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.";
                            break;
                        case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            description = "Some operation takes too long to complete, usually more than 3-5 seconds.";
                            break;
                        case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            description = "Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
                            break;
                    }
                    mChannelService.videoError(AppDelegate.MacAddress, mPlayChannel.getId(), error, description)
                            .enqueue(new Callback<String>() {
                                @Override
                                public void onResponse(Call<String> call, Response<String> response) {
                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable t) {
                                }
                            });
                }
                Toast.makeText(getActivity(), "Не удалось воспроизвести видео", Toast.LENGTH_SHORT).show();
                // After 15 s the playing channel is restarted if the video still isn't playing;
                // mPlayChannel is used because mSelectedChannel may have moved meanwhile.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mVideoView.isPlaying()) {
                            mVideoView.stopPlayback();
                            mVideoView.setVideoPath(mPlayChannel.getCmd());
                            mVideoView.start();
                        }
                    }
                }, 15000);
                return true;
            }
        });

        // VideoView counterpart of VLC's Playing event: hides the pause image and shows the
        // timeshift badge only during archive playback.
        mVideoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mediaPlayer) {
                mPauseImage.setVisibility(View.GONE);
                mTimeshiftImage.setVisibility(mArchivePlay ? View.VISIBLE : View.GONE);
                mTimeshiftImage.bringToFront();
            }
        });

        // The end of an archive stream returns to live through playChannel, which clears the
        // archive flags; the end of a live stream triggers nothing.
        mVideoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mediaPlayer) {
                if (mArchivePlay) {
                    handler.post(playChannel);
                }
            }
        });

        LinearLayoutManager channelsLayoutManager = new LinearLayoutManager(getContext());
        channelsRecyclerView.setLayoutManager(channelsLayoutManager);

        LinearLayoutManager epgLayoutManager = new LinearLayoutManager(getContext());
        epgRecyclerView.setLayoutManager(epgLayoutManager);

        // Both focus listeners are empty; focus is handled by the adapters' per-row callbacks
        // instead.
        channelsRecyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });

        epgRecyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Left from the guide list returns focus to the row of the selected channel. The key is
        // consumed even when that row is not bound.
        epgRecyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    RecyclerView.ViewHolder view = channelsRecyclerView.findViewHolderForAdapterPosition(selectedChannelIdx());
                    if (view != null) view.itemView.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        loadProfile();

        return root;
    }

    /**
     * Stops both players and the HTTP server, each in its own try so one failure does not skip the
     * rest. A pending playChannel is removed so a queued switch cannot start while paused;
     * mPlayChannel is kept so onResume can restart playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(playChannel);
        try {
            if (mVideoView != null && mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
            }
        } catch (Exception e) {

        }
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (Exception e) {

        }
        try {
            if (mIptvServer != null) mIptvServer.stop();
        } catch (Exception e) {

        }
    }

    /**
     * Drops every pending handler task, then releases the VLC player before the LibVLC instance it
     * was created from; onCreateView makes new ones for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        mMediaPlayer.release();
        mLibVLC.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The privacy dialog cannot be cancelled. Only the accept button stores firstrun as false;
        // the view button opens the document in a browser and the dialog closes without storing
        // it, so it reappears on the next resume.
        if (preferences.getBoolean("firstrun", true)) {
            new AlertDialog.Builder(requireActivity())
                    .setTitle("Политика конфиденциальности")
                    .setMessage("Используя это приложение, вы соглашаетесь с политикой конфиденциальности")
                    .setCancelable(false)
                    .setPositiveButton("Смотреть политику", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://provider.example/files/privacy.pdf"));
                            try {
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), "Browser fail " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    })
                    .setNegativeButton("Согласиться и продолжить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            preferences.edit().putBoolean("firstrun", false).apply();
                        }
                    })
                    .create()
                    .show();
        }


        // Attaches VLC output to the VideoView's surface once; the areViewsAttached check avoids
        // attaching again after each pause and resume. The layout callback is empty because size
        // comes from the layout-change listener.
        final IVLCVout vlcVout = mMediaPlayer.getVLCVout();

        if (!vlcVout.areViewsAttached()) {
            vlcVout.setVideoView(mVideoView);
            vlcVout.attachViews(new IVLCVout.OnNewVideoLayoutListener() {
                @Override
                public void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                                             int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
                }
            });
        }

        // Runs synchronously and plays mSelectedChannel, which is why onActivityResult resets it
        // to the playing channel when the TV test is cancelled.
        if (mPlayChannel != null) {
            playChannel.run();
        }

        try {
            // A new server object is made on each resume; a start failure is only printed and the
            // screen works without remote control.
            mIptvServer = new IptvHTTPD();
            mIptvServer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code for TvTestActivity, started by playChannel when the profile's packet does not
     * cover the channel.
     */
    private static final int RC_TV_TEST = 100;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results arrive before onResume. On success the returned packet, defaulting to
        // the current one, is stored and the channel list reloaded; onResume then runs playChannel
        // again with the new packet.
        if (requestCode == RC_TV_TEST) {
            Log.d(TAG, "Tv test activity result " + mSelectedChannel.getId());
            if (resultCode == Activity.RESULT_OK) {
                int packetId = data.getIntExtra("tv_packet", mProfile.getTvPacket());
                mProfile.setTvPacket(packetId);
                loadChannels();
            } else if (mPlayChannel != null) {
                // onResume plays mSelectedChannel again: go back to the channel that played
                mSelectedChannel = mPlayChannel;
            }
        }
    }

    /**
     * Forwards a URI to the host activity, which onAttach requires to implement the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks up the bottom sheet in the activity's layout, so that view must already exist at
        // attach time. The callback brings the sheet in front of the video, which toggleLayout
        // also brings to the front.
        mBottomSheet = requireActivity().findViewById(R.id.bottom_sheet);
        if (mBottomSheet != null) {
            mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_EXPANDED)
                        mBottomSheet.bringToFront();
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    mBottomSheet.bringToFront();
                }
            });
        }
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Compares each channel's number text with the decimal form of number, so a stored "05" would
     * not match 5.
     */
    private boolean channelExists(int number) {
        for (Channel channel : mChannels) {
            if (channel.getNumber().equals(String.valueOf(number))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Highest channel number in the current list, 0 for an empty list; Integer.parseInt throws on
     * a number that is not plain decimal text.
     */
    private int lastChannelNumber() {
        int last = 0;
        for (Channel channel : mChannels) {
            last = Math.max(last, Integer.parseInt(channel.getNumber()));
        }
        return last;
    }

    /**
     * Remote-key handler for the screen; returns true when the key is consumed. Every key while
     * channels are loaded restarts the three-hour idle timer.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys before the channel list has loaded go on to default handling.
        if (mChannels == null) {
            return false;
        }
        // The highlighted channel's number is the base for channel up and down stepping.
        int cur = selectedChannelIdx();
        int number = Integer.parseInt(mChannels.get(cur).getNumber());

        handler.removeCallbacks(idleRunnable);
        handler.postDelayed(idleRunnable, IDLE_TIMEOUT);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back closes in this order: an open info sheet first; then in fullscreen either
                // archive playback, after confirmation, or fullscreen itself, returning to preview
                // on the playing channel; and in preview a double press within two seconds
                // finishes the activity.
                if (mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    hideBottomInfo.run();
                } else {
                    if (isFullscreen) {
                        if (mArchivePlay) {
                            confirmArchiveExit();
                        } else {
                            mSelectedChannel = mPlayChannel;
                            channelsRecyclerView.scrollToPosition(selectedChannelIdx());
                            toggleLayout(false);
                            if (isHardwareDecoder()) {
                                mVideoView.bringToFront();
                                mVideoView.requestFocus();
                            }
                        }
                    } else {
                        if (doubleBackToExitPressedOnce) {
                            requireActivity().finish();
                            return true;
                        }
                        this.doubleBackToExitPressedOnce = true;
                        Toast.makeText(getContext(), R.string.exit_prompt, Toast.LENGTH_SHORT).show();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                doubleBackToExitPressedOnce = false;
                            }
                        }, 2000);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (!isFullscreen) {
                    showGenreDialog();
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                if (isFullscreen) {
                    if (mArchivePlay) {
                        confirmArchiveExit();
                    } else {
                        toggleLayout(false);
                    }
                }
                break;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                toggleFav();
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                handler.removeCallbacks(gotoChannel);
                // Steps down until a number exists in the list, wrapping from 1 to the highest
                // number. With numbers 1, 2 and 5, from 5 it tries 4, then 3, then lands on 2;
                // from 1 it goes to 5. The switch is posted as gotoChannel after 1 ms.
                do {
                    //noinspection SuspiciousNameCombination
                    gotoChannelNumber = number > 1 ? number - 1 : lastChannelNumber();
                    //noinspection SuspiciousNameCombination
                    number = number > 1 ? number - 1 : lastChannelNumber();
                } while (!channelExists(gotoChannelNumber) && mChannels != null);
                handler.postDelayed(gotoChannel, 1);
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                handler.removeCallbacks(gotoChannel);
                // Steps up the same way, wrapping from the highest number to 1: with numbers 1, 2
                // and 5, from 2 it tries 3 and 4, then lands on 5, and from 5 goes to 1.
                do {
                    //noinspection SuspiciousNameCombination
                    gotoChannelNumber = number < lastChannelNumber() ? number + 1 : 1;
                    //noinspection SuspiciousNameCombination
                    number = number < lastChannelNumber() ? number + 1 : 1;
                } while (!channelExists(gotoChannelNumber) && mChannels != null);
                handler.postDelayed(gotoChannel, 1);
                break;

            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Digits build the number in decimal: 1 then 2 gives 12, shown in the overlay. The
                // switch runs 2500 ms after the last digit. A 0 typed with nothing pending leaves
                // the number at 0, so nothing is shown or scheduled.
                handler.removeCallbacks(gotoChannel); // remove one time handler to restart it on this event
                int key = keyCode - KeyEvent.KEYCODE_0;
                int typedNumber = (gotoChannelNumber * 10) + key;
                if (typedNumber > 0 && mChannels != null) {
                    gotoChannelNumber = typedNumber;
                    gotoChannelTextView.bringToFront();
                    gotoChannelTextView.setText(Integer.toString(gotoChannelNumber));
                    gotoChannelTextView.setVisibility(View.VISIBLE);
                }
                if (gotoChannelNumber > 0) {
                    handler.postDelayed(gotoChannel, 2500);
                }
                break;
            // Left, Right, rewind and fast forward are always consumed here, but seek only during
            // archive playback.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (mArchivePlay) {
                    seek(false);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (mArchivePlay) {
                    seek(true);
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_PROG_RED:
                playOrPause();
                return true;
            // Stop and the green key return to live only during archive playback, and leave the
            // key unconsumed.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (mArchivePlay) {
                    handler.postDelayed(playChannel, 1);
                }
                return false;
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (mArchivePlay) {
                    handler.postDelayed(playChannel, 1);
                }
                return false;
            // Info and TV cycle the sheet: collapsed goes to expanded, expanded goes to hidden,
            // and hidden shows the archive program or the playing channel. Removing the pending
            // hide keeps an expanded sheet open until the next press.
            case KeyEvent.KEYCODE_TV:
            case KeyEvent.KEYCODE_INFO:
                handler.removeCallbacks(hideBottomInfo);
                if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    hideBottomInfo.run();
                } else {
                    if (mArchivePlay) {
                        showBottomInfo(mSelectedEpg);
                    } else {
                        showBottomInfo(mPlayChannel);
                    }
                }
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Attempt counter shared by loadProfile and loadChannels; a profile success does not reset it.
     * Example: the profile succeeds on its third try (count 3), loadChannels raises it to 4, one
     * failure retries at 5, and a second failure shows the error dialog. It resets on channel
     * success and on the dialog's retry.
     */
    private int attemptCount = 0;
    ChannelService mChannelService = ServiceGenerator.createService(ChannelService.class);

    /**
     * Retry zeroes the counter and restarts the whole chain from the profile.
     */
    private void showChannelLoadError() {
        new AlertDialog.Builder(requireActivity())
                .setTitle("Не удалось загрузить список каналов")
                .setMessage("Убедитесь что ваше устройство подключено к сети Примернет.")
                .setCancelable(false)
                .setPositiveButton("Повторить попытку", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        attemptCount = 0;
                        loadProfile();
                    }
                })
                .setNegativeButton("Закрыть приложение", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        requireActivity().finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Requests the profile, retrying at once on a missing body or failure while the shared counter
     * is under 5. On success it shows the login in the drawer header, restarts the balance poll
     * now and the message poll in 5 minutes, removing earlier posts so repeated loads don't double
     * them, then loads channels.
     */
    private void loadProfile() {
        channelProgressBar.setVisibility(View.VISIBLE);
        ++attemptCount;
        profileService.getProfile(AppDelegate.MacAddress).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(@NonNull Call<Profile> call, @NonNull Response<Profile> response) {
                if (getActivity() == null) {
                    return;
                }
                if (response.body() == null) {
                    if (attemptCount < 5) {
                        loadProfile();
                    } else {
                        showChannelLoadError();
                    }
                    return;
                }
                mProfile = response.body();
                Log.d(TAG, "Load profile" + mProfile);
                NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                TextView loginTextView = navigationView.getHeaderView(0).findViewById(R.id.loginTextView);
                if (loginTextView != null) {
                    loginTextView.setText(mProfile.getLogin());
                }
                handler.removeCallbacks(updateBalance);
                handler.removeCallbacks(getMessages);
                handler.postDelayed(updateBalance, 1);
                handler.postDelayed(getMessages, 1000 * 60 * 5);
                loadChannels();
            }

            @Override
            public void onFailure(@NonNull Call<Profile> call, @NonNull Throwable t) {
                Log.e(TAG, "fail", t);
                if (attemptCount < 5) {
                    loadProfile();
                } else {
                    showChannelLoadError();
                }
            }
        });
    }

    /**
     * Offers the genres as categories. "*" restores the full list, "fav" keeps channels flagged
     * favourite, and any other id is parsed as an integer genre. Filtering always starts from the
     * full list, and an empty result only shows a toast, keeping the current list.
     */
    private void showGenreDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(requireContext())
                .setTitle("Выберите категорию");
        adb.setAdapter(new GenreListAdapter(getContext(), mGenres), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                final Genre genre = mGenres.get(item);
                List<Channel> channels;
                if (mAllChannels != null) {
                    channels = mAllChannels;
                } else {
                    channels = mChannels;
                }
                List<Channel> subChannels = null;
                switch (genre.getId()) {
                    case "*":
                        break;
                    case "fav":
                        subChannels = new ArrayList<>();
                        for (Channel channel : channels) {
                            if (channel.getFav() == 1) {
                                subChannels.add(channel);
                            }
                        }
                        if (subChannels.isEmpty()) {
                            Toast.makeText(getContext(), "Не найдено избранных каналов. Для добавления канала в избранное используйте желтую кнопку на вешем пульте.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        break;
                    default:
                        subChannels = new ArrayList<>();
                        int genreId = Integer.parseInt(genre.getId());
                        for (Channel channel : channels) {
                            if (channel.getGenre() == genreId) {
                                subChannels.add(channel);
                            }
                        }
                        break;
                }
                if (subChannels != null && subChannels.isEmpty()) {
                    Toast.makeText(getContext(), "Не найдено каналов в категории \"" + genre.getTitle() + "\"", Toast.LENGTH_LONG).show();
                    return;
                } else if (mAllChannels != null) {
                    mChannels = mAllChannels;
                    mAllChannels = null;
                }
                if (subChannels != null) {
                    mAllChannels = mChannels;
                    mChannels = subChannels;
                }
                channelGroupTitle.setText(genre.getTitle());
                mChannelAdapter.setChannels(mChannels);
                selectChannel();
            }
        });
        adb.create().show();
    }

    // Handler call scroller
    Runnable gotoChannel = new Runnable() {
        @Override
        public void run() {
            if (gotoChannelNumber > 0 && mChannels != null) {
                for (Channel channel : mChannels) {
                    if (channel.getNumber().equals(String.valueOf(gotoChannelNumber))) {
                        mSelectedChannel = channel;
                        selectChannel();
                        handler.removeCallbacks(playChannel);
                        handler.postDelayed(playChannel, 1);
                        if (isFullscreen) {
                            mVideoView.bringToFront();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoView.requestFocus();
                                }
                            },100);
                        }
                        break;
                    }
                }
            }
            gotoChannelTextView.setVisibility(View.GONE);
            gotoChannelTextView.setText("");
            gotoChannelNumber = 0;
        }
    };

    /**
     * Requests channels, passing 0 when the multicast preference is on and 1 otherwise, retrying
     * with the shared counter. On success it resets the counter, sets a new adapter with stable
     * ids and starts the minute row refresh.
     */
    private void loadChannels() {
        channelProgressBar.setVisibility(View.VISIBLE);
        ++attemptCount;
        mChannelService.getChannels(AppDelegate.MacAddress, isMulticast() ? 0 : 1).enqueue(new Callback<ChannelResponse>() {
            @Override
            public void onResponse(@NonNull Call<ChannelResponse> call, @NonNull Response<ChannelResponse> response) {
                // A body without a channel list is treated like a failed request.
                if (response.body() == null || response.body().channels == null) {
                    if (attemptCount < 5) {
                        loadChannels();
                    } else {
                        showChannelLoadError();
                    }
                    return;
                }
                attemptCount = 0;
                mChannels = response.body().channels;
                Log.d(TAG, "Got " + mChannels.size() + " channels");
                mChannelAdapter = new ChannelsAdapter(mChannels);
                mChannelAdapter.SetOnItemFocusChangeListener(IptvFragment.this);
                mChannelAdapter.setHasStableIds(true);
                channelsRecyclerView.setAdapter(mChannelAdapter);
                channelProgressBar.setVisibility(View.GONE);
                // Initial selection only when nothing is selected, so a reload after the TV test
                // keeps the current channel: the channel matching the profile's last-watched id,
                // else index 0.
                if (mSelectedChannel == null) {
                    int channelId = 0;
                    for (int index = 0; index < mChannels.size(); index++) {
                        if (mProfile.getLastItvId() == mChannels.get(index).getId().intValue()) {
                            channelId = index;
                            break;
                        }
                    }
                    mSelectedChannel = mChannels.get(channelId);
                }
                channelsRecyclerView.requestFocus();
                handler.removeCallbacks(updateChannels);
                handler.postDelayed(updateChannels, 1000 * 60);

                mChannelService.getGenres(AppDelegate.MacAddress)
                        .enqueue(new Callback<List<Genre>>() {
                            @Override
                            public void onResponse(@NonNull Call<List<Genre>> call, @NonNull Response<List<Genre>> response) {
                                // The server's first genre is renamed to the all-channels title,
                                // and the favourites pseudo-genre is inserted at index 1. A
                                // failure leaves mGenres as it was.
                                mGenres = response.body();
                                Objects.requireNonNull(mGenres).get(0).setTitle("Все каналы");
                                channelGroupTitle.setText("Все каналы");
                                Genre fav = new Genre();
                                fav.setId("fav");
                                fav.setTitle("Избранное");
                                mGenres.add(1, fav);
                            }

                            @Override
                            public void onFailure(@NonNull Call<List<Genre>> call, @NonNull Throwable t) {

                            }
                        });
            }

            @Override
            public void onFailure(@NonNull Call<ChannelResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "fail", t);
                if (attemptCount < 5) {
                    loadChannels();
                } else {
                    showChannelLoadError();
                }
            }
        });
    }

    /**
     * Only in preview does focus choose the channel. Focusing any other row schedules playback
     * 1500 ms later, replacing a pending one; refocusing the playing channel does not restart it,
     * except during archive playback, where it returns to live after 1 ms.
     */
    @Override
    public void onItemFocusChange(View view, Channel channel, boolean hasFocus) {
        try {
            if (hasFocus && !isFullscreen) {
                handler.removeCallbacks(playChannel);
                mSelectedChannel = channel;
                if (mPlayChannel != null && Objects.equals(mPlayChannel.getId(), channel.getId())) {
                    if (mArchivePlay) {
                        handler.postDelayed(playChannel, 1);
                    }
                } else {
                    handler.postDelayed(playChannel, 1500);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any click ends in fullscreen. A different channel, or any click made in fullscreen, is
     * played at once, cancelling a delayed start.
     */
    @Override
    public void onItemClick(View view, Channel channel) {
        try {
            // a tap on the already selected channel in preview only switches to fullscreen
            if (!Objects.equals(mSelectedChannel.getId(), channel.getId()) || isFullscreen) {
                mSelectedChannel = channel;
                handler.removeCallbacks(playChannel);
                playChannel.run();
            }
            toggleLayout(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key hook of channel rows; every key restarts the idle timer. Right moves into the guide when
     * it is loaded. Up and Down wrap around: with 10 rows, Up on index 0 selects index 9. Presses
     * closer together than the throttle time are swallowed.
     */
    @Override
    public boolean onKey(View view, Channel channel, int keyCode, KeyEvent keyEvent) {
        try {
            handler.removeCallbacks(idleRunnable);
            handler.postDelayed(idleRunnable, IDLE_TIMEOUT);
            long pressTime = System.currentTimeMillis();
            int time = keyEvent.getRepeatCount() == 0 ? 400 : 100;
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                selectEpg();
                return true;
            }
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                if (pressTime - mLastUpKeyTime < time) {
                    return true;
                }
                mLastUpKeyTime = pressTime;
                if (mChannels != null) {
                    int selected = selectedChannelIdx();
                    if (selected == 0) {
                        mSelectedChannel = mChannels.get(mChannels.size() - 1);
                    } else {
                        mSelectedChannel = mChannels.get(selected - 1);
                    }
                    selectChannel();
                }
                return true;
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (pressTime - mLastDownKeyTime < time) {
                    return true;
                }
                mLastDownKeyTime = pressTime;
                if (mChannels != null) {
                    int selected = selectedChannelIdx();
                    if (selected == mChannels.size() - 1) {
                        mSelectedChannel = mChannels.get(0);
                    } else {
                        mSelectedChannel = mChannels.get(selected + 1);
                    }
                    selectChannel();
                }
                return true;
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && (pressTime - mEpgLeftPressTime) > 1000) {
                Objects.requireNonNull((DrawerActivity) getActivity()).openDrawer();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fullscreen puts the video and the number overlay on top, makes the video focusable and gives
     * the channel list a faded background for use as an overlay. Preview restores the inflated
     * layout, hides the sheet, recentres the guide and reselects the playing channel. Either way
     * the loading spinner is hidden.
     */
    public void toggleLayout(Boolean status) {

        try {
            if (status) {
                isFullscreen = true;
                mVideoView.bringToFront();
                gotoChannelTextView.bringToFront();
                mVideoView.setFocusable(true);
                mVideoView.requestFocus();
                channelsRecyclerView.setBackgroundColor(getResources().getColor(R.color.colorFade));
                mFullscreenConstraintSet.applyTo(mConstraintLayout);
            } else {
                isFullscreen = false;
                mPreviewConstraintSet.applyTo(mConstraintLayout);
                hideBottomInfo.run();
                channelsRecyclerView.setBackgroundColor(Color.TRANSPARENT);
                scrollEpg(true);
                mSelectedChannel = mPlayChannel;
                selectChannel();
            }
            channelProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the guide selection and list first, so selectedEpgIdx returns -1 until the new guide
     * arrives. On failure mEpgLoaded stays false and the guide cannot be entered.
     */
    private void loadEpg(int channelId) {
        mSelectedEpg = null;
        mEpgList = null;
        // isExecuted is true once a call has been enqueued, so only a request already sent is
        // cancelled.
        if (mEpgRequest != null && mEpgRequest.isExecuted()) {
            mEpgRequest.cancel();
        }
        mEpgRequest = mEpgService.getAllEpg(channelId, AppDelegate.MacAddress);
        mEpgRequest.enqueue(new Callback<List<Epg>>() {
            @Override
            public void onResponse(@NonNull Call<List<Epg>> call, @NonNull Response<List<Epg>> response) {
                mEpgList = response.body();
                if (mEpgList == null) {
                    mEpgList = new ArrayList<>();
                }
                Log.d(TAG, "Got " + mEpgList.size() + " epgs");
                Calendar cal = Calendar.getInstance();
                int prevDay = 0;
                // Flags each entry whose start falls on a different local day of the year than the
                // previous entry. The first entry is always flagged because prevDay starts at 0
                // and DAY_OF_YEAR starts at 1; starts at 23:30 and 00:15 the next day flag the
                // second.
                for (Epg epg : mEpgList) {
                    cal.setTimeInMillis(epg.getStartTimestamp() * 1000L);
                    int day = cal.get(Calendar.DAY_OF_YEAR);
                    boolean newDay = prevDay != day;
                    prevDay = day;
                    epg.firstInDay = newDay;
                }
                EpgAdapter epgAdapter = new EpgAdapter(mEpgList);
                epgAdapter.SetOnItemFocusChangeListener(IptvFragment.this);
                epgRecyclerView.setAdapter(epgAdapter);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollEpg(true);
                    }
                }, 1);

                mEpgLoaded = true;
            }

            @Override
            public void onFailure(@NonNull Call<List<Epg>> call, @NonNull Throwable t) {
                Log.e(TAG, "fail", t);
            }
        });
    }

    /**
     * Guide focus sets the selected entry, which selectedEpgIdx and the archive info sheet read.
     */
    @Override
    public void onItemFocusChange(View view, Epg epg, boolean hasFocus) {
        mSelectedEpg = epg;
    }

    /**
     * Only entries marked as archived or already started are played. The archive link is requested
     * with the entry id; an empty link does nothing. Otherwise the link plays in fullscreen and
     * both archive flags are set, enabling pause, resume and seeking of the recording.
     */
    @Override
    public void onItemClick(View view, Epg epg) {
        try {
            int time = (int) (System.currentTimeMillis() / 1000);
            if (epg.getMarkArchive() == 1 || epg.getStartTimestamp() < time) {
                ServiceGenerator.createService(ArchiveService.class)
                        .getLink("auto /media/" + epg.getId() + ".mpg", AppDelegate.MacAddress)
                        .enqueue(new Callback<String>() {
                            @Override
                            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                                String link = response.body();
                                Log.d(TAG, "get archive link " + link);
                                if (!TextUtils.isEmpty(link)) {
                                    if (isHardwareDecoder()) {
                                        mVideoView.stopPlayback();
                                        mVideoView.setVideoPath(link);
                                        mVideoView.start();
                                    } else {
                                        mMediaPlayer.stop();
                                        Media m = new Media(mLibVLC, Uri.parse(link));
                                        mMediaPlayer.setMedia(m);
                                        m.release();
                                        mMediaPlayer.play();
                                    }
                                    toggleLayout(true);
                                    mArchivePlay = true;
                                    mTrueArchive = true;

                                    Bundle params = new Bundle();
                                    params.putString(FirebaseAnalytics.Param.ITEM_ID, epg.getName());
                                    params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, mSelectedChannel.getName());
                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "archive");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                                Log.e(TAG, "fail get archive link", t);
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for a recording started from the guide, false for the timeshift made by pausing live.
     * playOrPause branches on it: a recording pauses and resumes plainly, while timeshift resumes
     * by fetching a new stream.
     */
    public boolean mTrueArchive = false;

    /**
     * Key hook of guide rows. Left returns to the channel list and records the time for onKey's
     * drawer check. Up and Down step through the guide without wrapping, sharing the channel
     * list's throttle fields.
     */
    @Override
    public boolean onItemKey(View view, Epg epg, int keyCode, KeyEvent keyEvent) {
        long keyTime = System.currentTimeMillis();
        int time = keyEvent.getRepeatCount() == 0 ? 400 : 100;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                selectChannel();
                mEpgLeftPressTime = System.currentTimeMillis();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (keyTime - mLastUpKeyTime < time) {
                    return true;
                }
                mLastUpKeyTime = keyTime;
                if (mEpgList != null) {
                    int selected = selectedEpgIdx();
                    if (selected > 0) {
                        mSelectedEpg = mEpgList.get(selected - 1);
                        selectEpg();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (keyTime - mLastDownKeyTime < time) {
                    return true;
                }
                mLastDownKeyTime = keyTime;
                if (mEpgList != null) {
                    int selected = selectedEpgIdx();
                    if (selected < mEpgList.size() - 1) {
                        mSelectedEpg = mEpgList.get(selected + 1);
                        selectEpg();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private long mEpgLeftPressTime = 0L;

    /**
     * mPauseStart is the wall-clock time the live pause began, moved forward by each stretch of
     * timeshift playback; mArchiveStart is when the current timeshift stream started. Example:
     * pause at T, resume at T+30 s (gap 36), play 20 s, pause again: mPauseStart becomes T+20 s,
     * and resuming at T+60 s gives gap 46.
     */
    private long mPauseStart;
    private long mArchiveStart = 0L;

    /**
     * Three cases: a guide recording pauses and resumes the active player; in fullscreen on a
     * channel with archive support, playing pauses into timeshift and the next press resumes from
     * a stream delayed by the time spent paused; any other case does nothing.
     */
    private void playOrPause() {
        if (mArchivePlay && mTrueArchive) {
            boolean isPlaying = isHardwareDecoder() ? mVideoView.isPlaying() : mMediaPlayer.isPlaying();
            if (isPlaying) {
                if (isHardwareDecoder()) {
                    mVideoView.pause();
                } else {
                    mMediaPlayer.pause();
                }
                mPauseImage.setVisibility(View.VISIBLE);
                mPauseImage.bringToFront();
            } else {
                if (isHardwareDecoder()) {
                    mVideoView.start();
                } else {
                    mMediaPlayer.play();
                }
                mPauseImage.setVisibility(View.GONE);
            }
            showBottomInfo(mSelectedEpg);
        } else if (isFullscreen) {
            // The VLC path stops instead of pausing, since resuming fetches a new timeshift
            // stream. The server is told about the pause with the playing channel's id, and its
            // reply is ignored.
            if (mSelectedChannel.getArchive() == 1) {
                boolean isPlaying = isHardwareDecoder() ? mVideoView.isPlaying() : mMediaPlayer.isPlaying();
                if (isPlaying) {
                    if (isHardwareDecoder()) {
                        mVideoView.pause();
                    } else {
                        mMediaPlayer.stop();
                    }
                    mPauseImage.setVisibility(View.VISIBLE);
                    mPauseImage.bringToFront();

                    if (!mArchivePlay) {
                        mPauseStart = System.currentTimeMillis();
                    } else {
                        mPauseStart += System.currentTimeMillis() - mArchiveStart;
                    }

                    mTimeshiftImage.setVisibility(View.VISIBLE);
                    mTimeshiftImage.bringToFront();

                    ServiceGenerator.createService(ArchiveService.class).pause(mPlayChannel.getId(), AppDelegate.MacAddress)
                            .enqueue(new Callback<String>() {
                                @Override
                                public void onResponse(Call<String> call, Response<String> response) {
                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable t) {
                                }
                            });
                } else {
                    // timeshift offset in seconds since the pause started
                    int gap = (int) ((System.currentTimeMillis() - mPauseStart) / 1000) + 6;

                    // Timeshift playlist address built from the playing channel's id and the gap.
                    String link = "http://stream.provider.example/TVARCHIVE_"
                            + mPlayChannel.getId()
                            + "/timeshift_rel_mono-"
                            + gap
                            + ".m3u8";
                    if (isHardwareDecoder()) {
                        mVideoView.stopPlayback();
                        mVideoView.setVideoPath(link);
                        mVideoView.start();
                    } else {
                        mMediaPlayer.stop();
                        Log.d("debug:", link);
                        Media m = new Media(mLibVLC, Uri.parse(link));
                        mMediaPlayer.setMedia(m);
                        m.release();
                        mMediaPlayer.play();
                    }
                    toggleLayout(true);
                    mArchivePlay = true;
                    mArchiveStart = System.currentTimeMillis();
                    mPauseImage.setVisibility(View.GONE);
                    // Clears the guide selection so selectedEpgIdx falls back to the entry
                    // currently on air.
                    mSelectedEpg = null;
                }
            }
        }
    }

    /**
     * Touch gestures on the video. A double tap during archive playback seeks; otherwise it
     * toggles the layout. A confirmed single tap, one not followed by a second, toggles play and
     * pause.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mArchivePlay) {
                // The halfway point comes from the input device's X range, not the view's width:
                // with a range ending at 1920, a tap at x 1200 seeks forward.
                seek(e.getX() > (e.getDevice().getMotionRange(MotionEvent.AXIS_X).getMax() / 2f));
            } else {
                toggleLayout(!isFullscreen);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            playOrPause();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Direction of the previous seek step; kept after doSeek, so the first step of a new burst in
     * the same direction already doubles.
     */
    private boolean mSeekForward = true;

    /**
     * Accumulates seek presses into mSeekPosition, clamped to 0 and the duration, shows the sheet
     * with the pending target, and lets doSeek apply it 700 ms after the last press. Repeated
     * presses in one direction double the step while it is below a twentieth of the duration; a
     * reversal halves it, down to 5000 ms.
     */
    private void seek(boolean forward) {
        boolean isHardwareDecoder = isHardwareDecoder();

        if (mSeekPosition == null) {
            mSeekPosition = isHardwareDecoder ? mVideoView.getCurrentPosition() : (int) mMediaPlayer.getTime();
            mSeekDuration = isHardwareDecoder ? mVideoView.getDuration() : (int) mMediaPlayer.getLength();
        }

        if (mSeekForward == forward) {
            // Example with a one-hour recording: the limit is 180000 ms, so steps go 10000, 20000,
            // 40000, 80000, 160000, then once more to 320000 and stop growing.
            if (mSeekDelta < (mSeekDuration / 20)) {
                mSeekDelta = mSeekDelta * 2;
            }
        } else if (mSeekDelta > 5000) {
            mSeekDelta = mSeekDelta / 2;
        }
        mSeekForward = forward;

        if (forward) {
            mSeekPosition += mSeekDelta;
            if (mSeekPosition > mSeekDuration) {
                mSeekPosition = mSeekDuration;
            }
        } else {
            mSeekPosition -= mSeekDelta;
            if (mSeekPosition < 0) {
                mSeekPosition = 0;
            }
        }

        showBottomInfo(mSelectedEpg);

        handler.removeCallbacks(doSeek);
        handler.postDelayed(doSeek, 700);
    }

    /**
     * Confirms leaving archive playback. The dismissive answer is on the positive button and only
     * closes the dialog; the affirmative one, on the negative button, posts playChannel to return
     * to live and leaves fullscreen.
     */
    private void confirmArchiveExit() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Проигрывается ТВ-архив")
                .setMessage("Выйти из режима ТВ-архив и перейти к прямому эфиру?")
                .setCancelable(true)
                .setPositiveButton("Нет", null)
                .setNegativeButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handler.postDelayed(playChannel, 1);
                        toggleLayout(false);
                    }
                })
                .show();
    }

    /**
     * Three hours in milliseconds; each key through onKeyDown or the channel rows' onKey restarts
     * the countdown.
     */
    private static final long IDLE_TIMEOUT = 1000 * 60 * 60 * 3;
    /**
     * After three hours without keys, asks the server for update info. When its version differs
     * from AppDelegate.Version and the continuous preference is off, it schedules finishing the
     * activity in 60 s and shows a dialog whose OK cancels that. An exception while reading the
     * reply is only printed.
     */
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            profileService.getUpdate(AppDelegate.MacAddress)
                    .enqueue(new Callback<Update>() {
                        @Override
                        public void onResponse(Call<Update> call, Response<Update> response) {
                            try {
                                if (!AppDelegate.Version.equals(response.body().getVersion()) && !isContinuous()) {
                                    handler.postDelayed(shutdownRunnable, 1000 * 60);
                                    new AlertDialog.Builder(requireContext())
                                            .setMessage("Достигнут лимит продолжительности непрерывного воспроизведения. Для продолжения воспроизведения нажмите OK.")
                                            .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    handler.removeCallbacks(shutdownRunnable);
                                                }
                                            }).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<Update> call, Throwable t) {

                        }
                    });
        }
    };

    private boolean isContinuous() {
        return PreferenceManager.getDefaultSharedPreferences(AppDelegate.getContext()).getBoolean("continuous", false);
    }

    private final Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            requireActivity().finish();
        }
    };

    /**
     * Flips the favourite flag locally, redraws the row and sends the ids of every favourite in
     * the full list, using mAllChannels while a filter is active, joined with commas: ids 3 and 17
     * send "3,17". A failed request is only logged, and the local flag stays changed.
     */
    private void toggleFav() {
        if (mSelectedChannel.getFav() == 1) {
            mSelectedChannel.setFav(0);
            Toast.makeText(getActivity(), mSelectedChannel.getName() + " удален из избранного", Toast.LENGTH_SHORT).show();
        } else {
            mSelectedChannel.setFav(1);
            Toast.makeText(getActivity(), mSelectedChannel.getName() + " добавлен в избранное", Toast.LENGTH_SHORT).show();
        }
        Objects.requireNonNull(channelsRecyclerView.getAdapter()).notifyItemChanged(mChannels.indexOf(mSelectedChannel));
        List<Integer> favChannelIds = new ArrayList<>();
        for (Channel channel : mAllChannels == null ? mChannels : mAllChannels) {
            if (channel.getFav() == 1) {
                favChannelIds.add(channel.getId());
            }
        }
        Log.d(TAG, "Set fav" + TextUtils.join(",", favChannelIds));
        mChannelService.setFav(AppDelegate.MacAddress, TextUtils.join(",", favChannelIds)).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.d(TAG, "Fav response");
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.d(TAG, "Fav failure", t);
            }
        });
    }

    /**
     * Shows live info: number and name, current and next programs and the current program's
     * progress, then hides after 5 s. A next entry that has already started is treated as missing,
     * and the next program is then requested from the server and stored on the channel. A null
     * channel hides the sheet.
     */
    private void showBottomInfo(Channel channel) {
        if (mBottomSheetBehavior == null) return;

        if (channel == null) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return;
        }

        int time = (int) (System.currentTimeMillis() / 1000);

        String name = channel.getNumber() + ". " + channel.getName();

        TextView infoChannel = mBottomSheet.findViewById(R.id.infoChannel);
        TextView infoEpg = mBottomSheet.findViewById(R.id.infoCurEpg);
        TextView infoNextEpg = mBottomSheet.findViewById(R.id.infoNextEpg);

        TextView infoEpgTime = mBottomSheet.findViewById(R.id.infoCurTime);
        TextView infoNextEpgTime = mBottomSheet.findViewById(R.id.infoNextTime);
        TextView infoDescription = mBottomSheet.findViewById(R.id.infoDescription);
        ProgressBar infoProgress = mBottomSheet.findViewById(R.id.infoProgress);

        Epg epg = channel.getCurEpg();
        Epg nextEpg = channel.getNextEpg();
        if (nextEpg != null && nextEpg.getStartTimestamp() <= time) {
            nextEpg = null;
        }

        infoChannel.setText(name);
        infoEpg.setText(epg != null ? epg.getName() : "");
        infoNextEpg.setText(nextEpg != null ? nextEpg.getName() : "");
        infoEpgTime.setText(epg != null ? epg.getTTime() : "");
        // The next-time field shows the end time of the current program, not the start of the next
        // one.
        infoNextEpgTime.setText(epg != null ? epg.getTTimeTo() : "");
        infoDescription.setText(epg != null ? epg.getDescr() : "");
        if (epg != null) {
            infoProgress.setMax(epg.getDuration());
            // Seconds since the program started, against its duration: start 1000, now 1600 and
            // duration 3600 fill a sixth of the bar.
            infoProgress.setProgress(time - epg.getStartTimestamp());
            infoProgress.setVisibility(View.VISIBLE);
        } else {
            infoProgress.setVisibility(View.GONE);
        }
        if (nextEpg == null) {
            mEpgService.getNextEpg(channel.getId(), AppDelegate.MacAddress).enqueue(new Callback<Epg>() {
                @Override
                public void onResponse(@NonNull Call<Epg> call, @NonNull Response<Epg> response) {
                    Epg nextEpg = response.body();
                    if (nextEpg != null) {
                        channel.setNextPlaying(nextEpg);
                        infoNextEpg.setText(nextEpg.getName());
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Epg> call, @NonNull Throwable t) {
                    Log.e(TAG, "getNextEpg", t);
                }
            });
        }
        handler.removeCallbacks(hideBottomInfo);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        handler.postDelayed(hideBottomInfo, 5000);
    }

    /**
     * Archive variant: the program name goes in the channel field, only the description is kept,
     * and the time field and progress bar come from updatePlaybackPosition, restarted here and
     * stopped when the sheet hides 5 s later. A null entry hides the sheet.
     */
    private void showBottomInfo(Epg epg) {
        if (mBottomSheetBehavior == null) return;

        if (epg == null) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return;
        }

        String name = epg.getName();

        TextView infoChannel = mBottomSheet.findViewById(R.id.infoChannel);
        TextView infoEpg = mBottomSheet.findViewById(R.id.infoCurEpg);
        TextView infoNextEpg = mBottomSheet.findViewById(R.id.infoNextEpg);

        TextView infoEpgTime = mBottomSheet.findViewById(R.id.infoCurTime);
        TextView infoDescription = mBottomSheet.findViewById(R.id.infoDescription);

        infoChannel.setText(name);
        infoEpg.setText("");
        infoNextEpg.setText("");
        infoEpgTime.setText("");
        infoDescription.setText(epg.getDescr());
        handler.removeCallbacks(updatePlaybackPosition);
        updatePlaybackPosition.run();
        handler.removeCallbacks(hideBottomInfo);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        handler.postDelayed(hideBottomInfo, 5000);
    }

    /**
     * A value of 0 passes the range check, but gotoChannel acts only on positive numbers; a value
     * that is not a number throws from parseInt on the server thread.
     */
    private void setChannel(String ch) {
        int channel = Integer.parseInt(ch);
        // Called on the server's thread: the channel is set on the main thread, as the keys set it.
        handler.post(() -> {
            if (mChannels != null && channel >= 0 && channel <= lastChannelNumber()) {
                gotoChannelNumber = channel;
                handler.postDelayed(gotoChannel, 1);
            }
        });
    }

    /**
     * "up" and "down" move the music stream one step and do nothing at the limits; any other value
     * is a percentage from 0 to 100, scaled with integer division, so 50 with a maximum of 15
     * gives 7. FLAG_SHOW_UI shows the system volume panel.
     */
    private void setVolume(String vol) {
        AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int audioMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int audioCur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int audioDestination;

            if (vol.equalsIgnoreCase("up")) {
                if (audioCur == audioMax) {
                    return;
                }
                audioDestination = audioCur + 1;
            } else if (vol.equalsIgnoreCase("down")) {
                if (audioCur == 0) {
                    return;
                }
                audioDestination = audioCur - 1;
            } else {
                int volumePercent = Integer.parseInt(vol);
                if (volumePercent < 0 || volumePercent > 100) {
                    return;
                }
                audioDestination = volumePercent * audioMax / 100;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioDestination, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Replaced by a new instance on every onResume and stopped in onPause.
     */
    private IptvHTTPD mIptvServer;

    /**
     * Remote-control endpoint. Each request applies the volume and channel parameters first, then
     * answers with an HTML page echoing the URI, method, headers, parameters, multi-valued query
     * parameters and any uploaded files. NanoHTTPD calls serve on its own request threads, which
     * is why setChannel hands the switch to the main handler.
     */
    private class IptvHTTPD extends NanoHTTPD {

        public IptvHTTPD() {
            super(IPTV_HTTPD_PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Map<String, String> params = session.getParms();

            if (params.containsKey("volume")) {
                setVolume(params.get("volume"));
            }

            if (params.containsKey("channel")) {
                setChannel(params.get("channel"));
            }

            Map<String, List<String>> decodedQueryParameters =
                    decodeParameters(session.getQueryParameterString());

            StringBuilder msg =
                    new StringBuilder(
                            "<html><head><title>Debug Server</title></head><body><h1>Debug Server</h1><p><blockquote><b>URI</b> = "
                                    + TextUtils.htmlEncode(String.valueOf(session.getUri()))
                                    + "<br /><b>Method</b> = "
                                    + session.getMethod()
                                    + "</blockquote></p><h3>Headers</h3><p><blockquote>"
                                    + toString(session.getHeaders())
                                    + "</blockquote></p><h3>Parms</h3><p><blockquote>"
                                    + toString(session.getParms())
                                    + "</blockquote></p><h3>Parms (multi values?)</h3><p><blockquote>"
                                    + toString(decodedQueryParameters)
                                    + "</blockquote></p>");

            try {
                Map<String, String> files = new HashMap<>();
                // Reads the request body and fills the files map; on failure the exception is
                // printed and the page is returned without the Files section.
                session.parseBody(files);
                msg.append("<h3>Files</h3><p><blockquote>")
                        .append(toString(files))
                        .append("</blockquote></p>");
            } catch (Exception e) {
                e.printStackTrace();
            }

            msg.append("</body></html>");
            return newFixedLengthResponse(msg.toString());
        }

        /**
         * A null or empty map renders as nothing, so its section stays empty instead of showing an
         * empty list.
         */
        private String toString(Map<String, ?> map) {
            if (map == null || map.isEmpty()) {
                return "";
            } else {
                return unsortedList(map);
            }
        }

        private String unsortedList(Map<?, ?> map) {
            StringBuilder list = new StringBuilder();
            list.append("<ul>");
            for (Map.Entry entry : map.entrySet()) {
                listItem(list, entry);
            }
            list.append("</ul>");
            return list.toString();
        }

        /**
         * Keys and values are escaped with htmlEncode, so request text is shown literally rather
         * than read as page markup.
         */
        private void listItem(StringBuilder list, Map.Entry entry) {
            list.append("<li><code><b>")
                    .append(TextUtils.htmlEncode(String.valueOf(entry.getKey())))
                    .append("</b> = ")
                    .append(TextUtils.htmlEncode(String.valueOf(entry.getValue())))
                    .append("</code></li>");
        }
    }
}
