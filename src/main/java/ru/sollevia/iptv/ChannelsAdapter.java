/*
 * RecyclerView adapter that shows channels as rows sized to one sixth of the list's height, each
 * with number, name, logo, favourite mark, current programme with a progress bar and a viewer
 * count. Binding a row makes its ViewHolder fetch the current programme, first from an LRU cache
 * and otherwise through EpgService, and the viewer count through ChannelService, both keyed by
 * channel id and the device MAC from AppDelegate. Each holder keeps its last two network calls and
 * cancels them before starting new ones, so replies for a recycled row's old channel do not land
 * on it. Focus, click and key events from rows go, with the row's channel, to one optional
 * listener.
 */
package ru.sollevia.iptv;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sollevia.iptv.api.ChannelService;
import ru.sollevia.iptv.api.EpgService;
import ru.sollevia.iptv.api.ServiceGenerator;
import ru.sollevia.iptv.models.Channel;
import ru.sollevia.iptv.models.Epg;

public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {

    private static String TAG = "ChannelsAdapter";
    /**
     * Row background while focused: white at alpha 150 of 255.
     */
    private int selectedColor = Color.argb(150, 255, 255, 255);
    private List<Channel> mChannels;
    /**
     * Holds up to 128 programme entries keyed by channel id; an entry is reused only until its
     * stop time passes.
     */
    private LruCache<Integer, Epg> epgLruCache = new LruCache<>(128);
    private EpgService mEpgService;
    private ChannelService mChannelService;
    private OnItemFocusChangeListener mOnItemFocusChangeListener;
    private long mLastKeyDownTime = 0;

    /**
     * The list is kept by reference; setChannels replaces it.
     */
    public ChannelsAdapter(List<Channel> channels) {
        mChannels = channels;
        mEpgService = ServiceGenerator.createService(EpgService.class);
        mChannelService = ServiceGenerator.createService(ChannelService.class);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_channel, parent, false);

        final ViewHolder viewHolder = new ViewHolder(itemView);
        // Posted so the parent has been measured first; e.g. a 720-pixel-tall list makes each row
        // 120 pixels.
        parent.post(new Runnable() {
            @Override
            public void run() {
                itemView.getLayoutParams().height = parent.getMeasuredHeight() / 6;
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        Log.d(TAG, "Update channel pos " + pos);
        final Channel channel = mChannels.get(pos);

        // The programme, viewers and logo are reset only when the holder shows a different channel
        // id. The channel with its number, name and favourite mark is rebound, and EPG and viewers
        // are refreshed, on every bind.
        if (holder.mChannel == null || !Objects.equals(holder.mChannel.getId(), channel.getId())) {
            Log.d(TAG, "Update new channel pos " + pos);

            holder.mChannelCurEpg.setText("");
            holder.mChannelCurEpgProgressBar.setMax(0);
            holder.mChannelCurEpgProgressBar.setProgress(0);

            holder.mChannelViewersImage.setVisibility(View.GONE);
            holder.mChannelViewers.setVisibility(View.GONE);

            // Cancelling first keeps an earlier logo load for the previous channel from landing in
            // the recycled view.
            Picasso.with(holder.mChannelLogoImage.getContext()).cancelRequest(holder.mChannelLogoImage);
            Picasso.with(holder.mChannelLogoImage.getContext())
                    .load(channel.getLogo())
                    .fit()
                    .centerInside()
                    .into(holder.mChannelLogoImage);
        }
        // Must be set before updateEpg and updateViewers, which read mChannel for the id.
        holder.mChannel = channel;
        holder.mChannelNumber.setText(channel.getNumber() + ".");
        holder.mChannelName.setText(channel.getName());
        holder.mChannelFavImage.setVisibility(channel.getFav() == 1? View.VISIBLE : View.GONE);
        holder.updateEpg();
        holder.updateViewers();

        // Height is applied again on bind, using the parent the row is attached to at this moment;
        // any exception here is ignored.
        try {
            ViewParent vp = holder.itemView.getParent();
            if (vp instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup)vp;
                vg.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.itemView.getLayoutParams().height = vg.getMeasuredHeight() / 6;
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    public void SetOnItemFocusChangeListener(OnItemFocusChangeListener listener) {
        mOnItemFocusChangeListener = listener;
    }

    // Give an index get the item id
    @Override
    public long getItemId(int position) {
        // Throws if position is outside the current list.
        return mChannels.get(position).getId();
    }

    /**
     * Triggers a full rebind; holders already showing a channel with the same id keep their logo
     * and programme text.
     */
    public void setChannels(List<Channel> channels) {
        mChannels = channels;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener {

        public final TextView mChannelNumber;
        public final TextView mChannelName;
        public final TextView mChannelCurEpg;
        public final ProgressBar mChannelCurEpgProgressBar;
        public final ImageView mChannelLogoImage;
        public final TextView mChannelViewers;
        public final ImageView mChannelViewersImage;
        public final ImageView mChannelFavImage;
        /**
         * Channel currently bound; null until the first bind, which onBindViewHolder uses to tell
         * a new channel apart.
         */
        public Channel mChannel;
        /**
         * Last programme request, kept so the next update can cancel it.
         */
        public Call<Epg> mEpgRequest;
        public Call<String> mViewersCall;

        public ViewHolder(View itemView) {
            super(itemView);

            mChannelNumber = itemView.findViewById(R.id.channelNumberTextView);
            mChannelName = itemView.findViewById(R.id.channelNameTextView);
            mChannelCurEpg = itemView.findViewById(R.id.channelCurEpgTextView);
            mChannelCurEpgProgressBar = itemView.findViewById(R.id.channelCurEpgProgressBar);
            mChannelLogoImage = itemView.findViewById(R.id.channelLogoImage);
            mChannelViewers = itemView.findViewById(R.id.channelViewersTextView);
            mChannelViewersImage = itemView.findViewById(R.id.channelViewersImage);
            mChannelFavImage = itemView.findViewById(R.id.channelFavImage);

            itemView.setOnFocusChangeListener(this);
            itemView.setOnClickListener(this);
            itemView.setOnKeyListener(this);
        }

        /**
         * Stores the programme on the channel too, then shows it, or hides both views for null.
         * Progress is seconds since start out of the duration: start 1000, duration 3600, now 1900
         * gives 900 of 3600.
         */
        public void setEpg(Epg epg) {
            mChannel.setCurPlaying(epg);
            if (epg == null) {
                mChannelCurEpg.setVisibility(View.GONE);
                mChannelCurEpgProgressBar.setVisibility(View.GONE);
                return;
            }
            int curTime = (int) (System.currentTimeMillis() / 1000L);
            mChannelCurEpg.setText(epg.getName());
            mChannelCurEpgProgressBar.setMax(epg.getDuration());
            mChannelCurEpgProgressBar.setProgress(curTime - epg.getStartTimestamp());
            mChannelCurEpg.setVisibility(View.VISIBLE);
            mChannelCurEpgProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Inverts text colours so they stay readable on the light focused background.
            v.setBackgroundColor(hasFocus ? selectedColor : Color.TRANSPARENT);
            mChannelNumber.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            mChannelName.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            mChannelCurEpg.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            mChannelViewers.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            if (mOnItemFocusChangeListener != null) {
                mOnItemFocusChangeListener.onItemFocusChange(v, mChannel, hasFocus);
            }
            mChannelViewersImage.setImageResource(hasFocus ? R.drawable.ic_remove_red_eye_black_24dp : R.drawable.ic_remove_red_eye_white_24dp);
        }

        @Override
        public void onClick(View v) {
            // A click also moves focus to the row, so onFocusChange runs before the listener's
            // click callback.
            v.requestFocus();
            if (mOnItemFocusChangeListener != null) {
                mOnItemFocusChangeListener.onItemClick(v, mChannel);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Without a listener the key is reported unhandled, letting default handling go on.
            return mOnItemFocusChangeListener != null && mOnItemFocusChangeListener.onKey(v, mChannel, keyCode, event);
        }

        public void updateEpg() {
            // Cancel last request if executed
            if (mEpgRequest != null && mEpgRequest.isExecuted()) {
                mEpgRequest.cancel();
            }

            // Check in LruCache
            Epg epg = epgLruCache.get(mChannel.getId());
            // A cached entry is used only while its stop time, in seconds, is still ahead of the
            // current time.
            if (epg != null && epg.getStopTimestamp() > (System.currentTimeMillis() / 1000L)) {
                setEpg(epg);
                return;
            }

            // Fetch epg from API
            mEpgRequest = mEpgService.getCurEpg(mChannel.getId(), AppDelegate.MacAddress);
            mEpgRequest.enqueue(new Callback<Epg>() {
                @Override
                public void onResponse(Call<Epg> call, Response<Epg> responseData) {
                    Epg epg = responseData.body();
                    // An empty body leaves the row's current programme display unchanged.
                    if (epg == null) {
                        return;
                    }
                    // Cached under the channel id the response reports, which the lookup above
                    // then finds through mChannel's id.
                    epgLruCache.put(epg.getChId(), epg);
                    // setEpg reads mChannel when the reply arrives; rebinding cancels this call
                    // first, so the reply normally matches the bound channel.
                    setEpg(epg);
                }

                @Override
                public void onFailure(Call<Epg> call, Throwable t) {
                    if (call.isCanceled()) {
                        Log.e(TAG, "Cur epg was cancelled", t);
                    } else {
                        Log.e(TAG, "Cur epg fail", t);
                    }
                }
            });

        }

        public void updateViewers() {
            // Cancel last request if executed
            if (mViewersCall != null && mViewersCall.isExecuted()) {
                mViewersCall.cancel();
            }

            // Argument order here is MAC first, then channel id, the reverse of getCurEpg.
            mViewersCall = mChannelService.getViewers(AppDelegate.MacAddress, mChannel.getId());
            mViewersCall.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> responseData) {
                    String viewersText = responseData.body();
                    // An empty or missing body hides both the viewer count and its icon.
                    if (!TextUtils.isEmpty(viewersText)) {
                        mChannelViewers.setText(viewersText);
                        mChannelViewersImage.setVisibility(View.VISIBLE);
                        mChannelViewers.setVisibility(View.VISIBLE);
                    } else {
                        mChannelViewersImage.setVisibility(View.GONE);
                        mChannelViewers.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    if (call.isCanceled()) {
                        Log.e(TAG, "getViewers was cancelled", t);
                    } else {
                        Log.e(TAG, "getViewers fail", t);
                    }

                }
            });

        }
    }

    /**
     * Callbacks for row events, each given the row view and its bound channel; onKey returns
     * whether the key was consumed.
     */
    public interface OnItemFocusChangeListener {
        void onItemFocusChange(View v, Channel channel, boolean hasFocus);
        void onItemClick(View v, Channel channel);
        boolean onKey(View v, Channel channel, int keyCode, KeyEvent event);
    }
}
