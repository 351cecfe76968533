/*
 * Declares Retrofit GET calls against the server's tv_archive endpoints, each naming the device by
 * a mac query parameter and declared to return the body as a String.
 */
package ru.sollevia.iptv.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ArchiveService {

    @GET("index.php?type=tv_archive&action=create_link&raw=1")
    Call<String> getLink(@Query("cmd") String cmd, @Query("mac") String mac);

    @GET("index.php?type=tv_archive&action=pause")
    Call<String> pause(@Query("ch_id") long ch_id, @Query("mac") String mac);

}
