/*
 * Shows the version name that the package manager reports for this app's own package, placed in a
 * text view when the activity is created.
 */
package com.lanvivel.smscollectcall2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textViewVersion = findViewById(R.id.aboutTextViewVersion);
        try {
            textViewVersion.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, the stack trace is printed and the view keeps the text from
            // its layout.
            e.printStackTrace();
        }
    }
}
