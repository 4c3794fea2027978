/*
 * Shows briefly, then opens MainActivity after a 200 ms timer and finishes itself.
 */
package gr.brinetra.flexhibition;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity
{
    Timer splashDelay;


    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        splashDelay = new Timer();
        splashDelay.schedule(new TimerTask() {
            @Override public void run() {
                startMainActivity();
            }
        }, 200);
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling here keeps the delayed launch from firing after the splash is already gone.
        splashDelay.cancel();
    }

    protected void startMainActivity()
    {
        // Start Main Activity and finish Splash Activity
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so pressing back in the main screen
        // never returns here.
        finish();
    }
}
