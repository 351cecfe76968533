/*
 * Declares Retrofit GET calls that fetch programme guide data for one channel: the current entry,
 * the next entry, or the whole list, each keyed by channel id and device mac.
 */
package ru.sollevia.iptv.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.sollevia.iptv.models.Epg;

public interface EpgService {

    @GET("index.php?type=epg&action=get_cur_epg")
    Call<Epg> getCurEpg(@Query("ch_id") int ch_id, @Query("mac") String mac);

    @GET("index.php?type=epg&action=get_next_epg")
    Call<Epg> getNextEpg(@Query("ch_id") int ch_id, @Query("mac") String mac);

    /**
     * Unlike the two calls above, this one expects a JSON array and yields a List of Epg rather
     * than a single entry.
     */
    @GET("index.php?type=epg&action=get_all_program_for_ch")
    Call<List<Epg>> getAllEpg(@Query("ch_id") int ch_id, @Query("mac") String mac);

}
