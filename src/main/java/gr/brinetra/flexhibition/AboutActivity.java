/*
 * Inflates the about layout and fills the version text by formatting the version string resource
 * with BrinetraApplication.getVersionInfo(); the app name is left to the layout itself.
 */
package gr.brinetra.flexhibition;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import gr.brinetra.flexhibition.Utilities.BrinetraApplication;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends AppCompatActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText(getString(R.string.version, BrinetraApplication.getVersionInfo()));
    }
}
