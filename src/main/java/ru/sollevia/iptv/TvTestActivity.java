/*
 * Asks the server to start a test for this device and returns the outcome to the activity that
 * launched this screen. Cancel ends with RESULT_CANCELED. Start sends AppDelegate.MacAddress
 * through ProfileService.startTest and finishes once the asynchronous call completes, passing any
 * returned integer back under the tv_packet extra.
 */
package ru.sollevia.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.sollevia.iptv.api.ProfileService;
import ru.sollevia.iptv.api.ServiceGenerator;

public class TvTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_test);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.startTestButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServiceGenerator.createService(ProfileService.class).startTest(AppDelegate.MacAddress).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        Intent data = new Intent();
                        // body() is the integer parsed from a successful response and is null for
                        // an error status, so tv_packet can hold null.
                        data.putExtra("tv_packet", response.body());
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        // A network or conversion failure still ends with RESULT_OK, but with no
                        // tv_packet extra at all.
                        Intent data = new Intent();
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }
}
