/*
 * Shows a full-screen ad picture fetched over the network, then closes itself. When the app
 * reports it is online, onCreate starts a worker thread that downloads and decodes the image. The
 * thread then posts to the UI thread to show the image and the remove button, and finish is
 * scheduled five seconds later. When offline, or when the download or decode throws, the activity
 * finishes at once; skipAd lets the user close it early.
 */
package com.sellator.docs.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        
        if (LPApplication.sharedLPApplication.isOnline()){
            // The download runs on its own thread because Android does not allow network access on
            // the main thread; only the view updates are posted back to it.
            Thread th = new Thread(new Runnable() {            
                @Override
                public void run() {
                    try {
                        final ImageView ad = (ImageView) findViewById(R.id.adImage);
                        InputStream in = (InputStream)new URL("http://docs.example/nf_pub/pub.jpg").getContent();
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        
                        // The decoded bitmap and the looked-up view are held in final locals so
                        // the UI-thread runnable can use them.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ad.setImageBitmap(bitmap);
                                findViewById(R.id.ad_btn_remove).setVisibility(View.VISIBLE);
                                
                                // close the ad automatically after 5 seconds
                                final Timer t = new Timer();
                                // The task runs once on the Timer's own thread; cancelling the
                                // Timer after finish stops that thread instead of leaving it idle.
                                t.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        finish();
                                        t.cancel();
                                    }
                                },5000);                              
                            }
                        }); 
                        
                        
                    } catch (Exception e) {
                        // On any failure the ad closes at once, as it does offline.
                        Log.d("LP", "AdActivity -onCreate() -loadingURL: " + e.toString());
                        finish();
                    }
                }
            });
            th.start();
        } else {
            finish();
        }
    }
    
    /**
     * Takes a View so it can serve as a click handler, and closes the ad without waiting for the
     * timer.
     */
    public void skipAd(View v) {
        finish();
    }

}
