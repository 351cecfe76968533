/*
 * Declares Retrofit GET calls for the device's profile, update details, account balance and test
 * start, each sending only the device mac as a query parameter.
 */
package ru.sollevia.iptv.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.sollevia.iptv.models.Profile;
import ru.sollevia.iptv.models.Update;

public interface ProfileService {

    @GET("index.php?type=android&action=get_profile")
    Call<Profile> getProfile(@Query("mac") String mac);

    @GET("index.php?type=android&action=get_update")
    Call<Update> getUpdate(@Query("mac") String mac);

    @GET("index.php?type=account&action=get_balance")
    Call<String> getBalance(@Query("mac") String mac);

    /**
     * The response body is declared as an Integer rather than text or a model object.
     */
    @GET("index.php?type=android&action=start_test")
    Call<Integer> startTest(@Query("mac") String mac);

}
