/*
 * Shows the main menu, whose buttons each start one section's activity, and first starts the ad
 * screen when no ad has been shown in this process.
 */
package com.sellator.docs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.activities.convertor.ConvertorActivity;
import com.sellator.docs.activities.fluideBSD.MesBSDActivity;
import com.sellator.docs.activities.fluideCaracteristique.FluideCaracteristiqueActivity;

/**
 * Launcher: the main menu with its four buttons. The ad is shown once per process.
 */
public class MainMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        if (!LPApplication.adDisplayed) {
            // The static flag is set before the ad activity starts, so recreating this menu, e.g.
            // on rotation, does not show the ad again.
            LPApplication.adDisplayed = true;
            startActivity(new Intent(this, AdActivity.class));
        }

        openOnClick(R.id.technoteque_bttn, MainActivity.class);
        openOnClick(R.id.fluide_bsd_bttn, MesBSDActivity.class);
        openOnClick(R.id.fluide_caracteristic_bttn, FluideCaracteristiqueActivity.class);
        openOnClick(R.id.convertor_bttn, ConvertorActivity.class);
    }

    /**
     * Binds one button to one activity class; each click starts that class from this menu.
     */
    private void openOnClick(int buttonId, final Class<? extends Activity> activityClass) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainMenuActivity.this, activityClass));
            }
        });
    }
}
