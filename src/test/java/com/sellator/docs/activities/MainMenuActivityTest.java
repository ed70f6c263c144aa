/*
 * Checks the main menu. On the first start it launches the ad once, guarded by the static
 * adDisplayed flag. Each of its four buttons starts its own screen, and the files downloaded at
 * start arrive in the data directory. Native graphics mode lets the test draw the laid-out menu
 * into a bitmap and save it as target/main-menu.png.
 */
package com.sellator.docs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.TestSupport;
import com.sellator.docs.activities.convertor.ConvertorActivity;
import com.sellator.docs.activities.fluideBSD.MesBSDActivity;
import com.sellator.docs.activities.fluideCaracteristique.FluideCaracteristiqueActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuActivityTest {

    /**
     * Reads a downloaded file from leFroidDir as UTF-8 text.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(LPApplication.leFroidDir, name).toPath()), "UTF-8");
    }

    @Test
    public void startDownloadsFilesShowsAdOnceAndOpensEachJob() throws Exception {
        // Clears the flag that menuIntent sets, so that this start shows the ad.
        LPApplication.adDisplayed = false;
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        assertEquals(AdActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // The first menu has already set the flag, so a second menu starts nothing.
        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals(null, shadowOf(again).getNextStartedActivity());

        int[] buttons = { R.id.technoteque_bttn, R.id.fluide_bsd_bttn, R.id.fluide_caracteristic_bttn, R.id.convertor_bttn };
        Class<?>[] opened = { MainActivity.class, MesBSDActivity.class, FluideCaracteristiqueActivity.class, ConvertorActivity.class };
        // buttons[i] pairs with opened[i]. getNextStartedActivity removes each intent it returns,
        // so each pass sees only the intent its own click started.
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
        }

        // The three files are downloaded in the background, so the test waits until all of them
        // exist.
        TestSupport.waitFor("start-time downloads", () -> new File(LPApplication.leFroidDir, "indexFluides.json").exists()
                && new File(LPApplication.leFroidDir, "converter.json").exists()
                && new File(LPApplication.leFroidDir, "fluides.json").exists());
        assertTrue(read("indexFluides.json").contains("R744"));
        assertTrue(read("converter.json").contains("\"Masse\""));
        assertTrue(read("fluides.json").contains("R410A"));

        View screen = menu.getWindow().getDecorView();
        // The decor view was laid out during setup, which gives a non-zero size to the bitmap that
        // native graphics mode draws into.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
