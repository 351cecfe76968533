/*
 * Polls the watchdog endpoint for an Event and confirms one by its active id; both calls name the
 * device by mac and expect an Event back.
 */
package ru.sollevia.iptv.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.sollevia.iptv.models.Event;

public interface WatchdogService {

    @GET("index.php?type=watchdog&action=get_events")
    Call<Event> getEvents(@Query("mac") String mac);

    @GET("index.php?type=watchdog&action=confirm_event")
    Call<Event> confirmEvent(@Query("mac") String mac, @Query("event_active_id") int event_active_id);

}
