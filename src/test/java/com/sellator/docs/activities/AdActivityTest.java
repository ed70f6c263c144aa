/*
 * Checks the ad screen in its two cases. With a network, the image loads in the background, the
 * close button appears, and the activity later finishes on its own. With no active network, the
 * activity finishes during setup and the close button stays gone. Waits go through
 * TestSupport.waitFor, which idles the paused main looper so that posted results reach the
 * activity.
 */
package com.sellator.docs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.sellator.docs.R;
import com.sellator.docs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void onlineTheImageArrivesWithItsCloseButtonThenTheAdClosesAfterFiveSeconds() throws Exception {
        final AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        // The close button turning visible is the sign that the image has arrived, so the drawable
        // is checked only after this wait.
        TestSupport.waitFor("the ad image", () -> ad.findViewById(R.id.ad_btn_remove).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) ad.findViewById(R.id.adImage)).getDrawable());
        // Polled like every waitFor condition: the looper is idled, the condition is checked, then
        // the test sleeps fifty milliseconds, for up to fifteen seconds of wall time.
        TestSupport.waitFor("the ad to close itself", ad::isFinishing);
    }

    @Test
    public void offlineTheAdClosesAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the shadow reports being offline. It has to be set
        // before the activity is built, because the ad is already finishing right after setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        assertTrue(ad.isFinishing());
        assertEquals(View.GONE, ad.findViewById(R.id.ad_btn_remove).getVisibility());
    }
}
