package com.pridavex.bumblebeemobile.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.library.control.BumbleBeeActions;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity {
    /**
     * Time in milliseconds the splash stays up before either next screen opens.
     */
    private final static int WELCOME_PAGE_DELAY_MILLIS = 800;
    private final static Logger logger = LoggerFactory.getLogger(MainActivity.class);
    private final static DataManager dataManager = DataManager.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView textVersion = findViewById(R.id.text_version);
        TextView textCopyright = findViewById(R.id.text_copyright);
        textVersion.setText(getString(R.string.version, "1.5.1"));
        textCopyright.setText(getString(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)));

        BumbleBeeActions.initialize(this);

        genericLaunch();
    }

    /**
     * A null or empty user id counts as signed out and leads to the login page.
     */
    private void genericLaunch() {
        String uuid = dataManager.getUserId();
        if (uuid == null || uuid.isEmpty()) {
            enterLoginPage();
        } else {
            enterHomePage();
        }
    }

    private void enterHomePage() {
        // new Handler() binds to the looper of the calling thread, here the main thread during
        // onCreate, so the runnable runs on the UI thread after the delay; finish drops the splash
        // from the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }, WELCOME_PAGE_DELAY_MILLIS);
    }

    private void enterLoginPage() {
        // Same delayed switch as enterHomePage, but to the login screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }, WELCOME_PAGE_DELAY_MILLIS);
    }
}
