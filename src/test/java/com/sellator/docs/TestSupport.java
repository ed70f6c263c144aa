package com.sellator.docs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sellator.docs.activities.MainMenuActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Runs the main looper until a condition holds: AsyncTasks work on real threads and post their
 * results to the paused main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The intent that the main menu's button starts, the ad having been shown already. */
    public static Intent menuIntent(int buttonId) {
        LPApplication.adDisplayed = true;
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(buttonId).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
