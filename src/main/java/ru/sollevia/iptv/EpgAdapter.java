/*
 * Binds programme-guide entries to RecyclerView rows and passes each row's focus, click and key
 * events to one optional listener. onBindViewHolder fills a row from its Epg, marks archived
 * entries, colours the airing entry yellow and shows a date header on entries flagged first in
 * their day. Each ViewHolder keeps the Epg it was last bound to and hands it to its handlers.
 * onFocusChange recomputes the airing state, so losing focus restores the colours that binding
 * set.
 */
package ru.sollevia.iptv;

import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import ru.sollevia.iptv.models.Epg;

public class EpgAdapter extends RecyclerView.Adapter<EpgAdapter.ViewHolder> {
    /**
     * Built once and shared by all rows; FULL style in the default locale gives a long,
     * spelled-out date for the day header.
     */
    private static DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.FULL);

    private final List<Epg> mEpgs;
    /**
     * Semi-transparent white background for the focused row; on focus the text turns black so it
     * stays readable.
     */
    private int selectedColor = Color.argb(150, 0xff, 0xff, 0xff);
    private OnItemFocusChangeListener mOnItemFocusChangeListener;

    public EpgAdapter(List<Epg> epgs) {
        mEpgs = epgs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_epg, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Epg epg = mEpgs.get(position);
        // The holder remembers its entry, so the focus, click and key handlers report the row's
        // current item after recycling.
        holder.mEpg = epg;
        holder.mEpgTime.setText(epg.getTTime());
        // Only a mark of exactly 1 adds the small italic archive tag and the play icon; any other
        // value hides the icon, which matters because a recycled row may still show it.
        if (epg.getMarkArchive() == 1) {
            String text = epg.getName()+" <small><i>[тв-архив]</i></small>";
            Spanned spanned;
            // The overload that takes flags exists from API 24; older releases need the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT);
            } else {
                spanned = Html.fromHtml(text);
            }
            holder.mEpgTitle.setText(spanned, TextView.BufferType.SPANNABLE);
            holder.mArchivePlayImage.setVisibility(View.VISIBLE);
        } else {
            holder.mEpgTitle.setText(epg.getName());
            holder.mArchivePlayImage.setVisibility(View.GONE);
        }

        // Timestamps are whole seconds and the interval is half-open: with start 1000 and stop
        // 2800, now 2000 is airing and now 2800 is not.
        int now = (int)(System.currentTimeMillis() / 1000);
        boolean isNow = epg.getStartTimestamp() <= now && now < epg.getStopTimestamp();
        holder.mEpgTitle.setTextColor(isNow ? Color.YELLOW : Color.WHITE);
        holder.mEpgTime.setTextColor(isNow ? Color.YELLOW : Color.WHITE);

        if (epg.firstInDay) {
            Calendar cal = Calendar.getInstance();
            // Widening to long before multiplying keeps seconds near the int limit from
            // overflowing when turned into milliseconds.
            cal.setTimeInMillis((long)epg.getStartTimestamp() * 1000);
            holder.mEpgDateTitle.setText(mDateFormatter.format(cal.getTime()));
            holder.mEpgDateTitle.setVisibility(View.VISIBLE);
        } else {
            holder.mEpgDateTitle.setVisibility(View.GONE);
        }
  }

    @Override
    public int getItemCount() {
        return mEpgs.size();
    }

    public void SetOnItemFocusChangeListener(OnItemFocusChangeListener onItemFocusChangeListener)
    {
        mOnItemFocusChangeListener=onItemFocusChangeListener;
    }

    public interface OnItemFocusChangeListener {

        void onItemClick(View itemView, Epg item);

        void onItemFocusChange(View itemView, Epg item,boolean isSelected);

        boolean onItemKey(View itemView, Epg item, int keyCode, KeyEvent event);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener {
        public final TextView mEpgTime;
        public final TextView mEpgTitle;
        public final TextView mEpgDateTitle;
        public final ImageView mArchivePlayImage;
        public Epg mEpg;

        public ViewHolder(View view) {
            super(view);
            mEpgTime = view.findViewById(R.id.epgTimeTextView);
            mEpgTitle = view.findViewById(R.id.epgTitleTextView);
            mEpgDateTitle = view.findViewById(R.id.epgDateTitleTextView);
            mArchivePlayImage = view.findViewById(R.id.epgArchivePlayImage);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            view.setOnKeyListener(this);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            view.setBackgroundColor(hasFocus ? selectedColor : Color.TRANSPARENT);
            mEpgDateTitle.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);

            // Recomputed here rather than stored, so losing focus gives the yellow or white that
            // binding would give at this moment.
            int now = (int)(System.currentTimeMillis() / 1000);
            boolean isNow = mEpg.getStartTimestamp() <= now && now < mEpg.getStopTimestamp();
            mEpgTime.setTextColor(hasFocus ? Color.BLACK : (isNow ? Color.YELLOW : Color.WHITE));
            mEpgTitle.setTextColor(hasFocus ? Color.BLACK : (isNow ? Color.YELLOW : Color.WHITE));

            if(mOnItemFocusChangeListener!=null)
                mOnItemFocusChangeListener.onItemFocusChange(view,mEpg,hasFocus);
        }

        @Override
        public void onClick(View view) {
            // Taking focus first gives a tapped row the same highlight and focus callback as a row
            // reached with keys.
            view.requestFocus();
            if(mOnItemFocusChangeListener!=null)
                mOnItemFocusChangeListener.onItemClick(view,mEpg);
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Without a listener, returning false leaves the key to default handling.
            if(mOnItemFocusChangeListener!=null)
                return mOnItemFocusChangeListener.onItemKey(view,mEpg,keyCode,event);
            return false;
        }
    }
}
