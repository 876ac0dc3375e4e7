package com.sydeza.mycores;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Launcher: a plate form that opens the tax check, and a button that opens the nearby offices.
 * Holds the interstitial that the other screens replace and show.
 */
public class MainActivity extends AppCompatActivity {

    public static InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final EditText noPolisi = findViewById(R.id.noPolisi);
        final EditText kodePlat = findViewById(R.id.kodePlat);

        findViewById(R.id.cekPajak).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Main3Activity.class);
                intent.putExtra("EXTRA_TIMERDATA", noPolisi.getText().toString());
                intent.putExtra("EXTRA_KURIR", kodePlat.getText().toString());
                startActivity(intent);
            }
        });
        findViewById(R.id.samsatTerdekat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Main5Activity.class));
            }
        });
    }

    /**
     * Shows the current interstitial when one has loaded; otherwise does nothing.
     */
    public static void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
