/*
 * Declares Retrofit GET calls for the channel list, favourites, genres, viewer counts and video
 * error reports; each call sends the device mac as a query parameter next to the fixed type and
 * action values in its path.
 */
package ru.sollevia.iptv.api;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.sollevia.iptv.models.ChannelResponse;
import ru.sollevia.iptv.models.Genre;

public interface ChannelService {

    /**
     * The channel list comes back wrapped in a ChannelResponse, whose data array Gson maps onto
     * Channel objects.
     */
    @GET("index.php?type=itv&action=get_all_channels")
    Call<ChannelResponse> getChannels(@Query("mac") String mac, @Query("wifi") int wifi);

    @GET("index.php?type=itv&action=set_fav")
    Call<String> setFav(@Query("mac") String mac, @Query("fav_ch") String fav_ch);

    @GET("index.php?type=itv&action=get_genres")
    Call<List<Genre>> getGenres(@Query("mac") String mac);

    @GET("index.php?type=android&action=video_error")
    Call<String> videoError(@Query("mac") String mac, @Query("ch_id") int ch_id, @Query("what") String what, @Query("extra") String extra);

    @GET("index.php?type=itv&action=get_viewers")
    Call<String> getViewers(@Query("mac") String mac, @Query("ch_id") int ch_id);

}
