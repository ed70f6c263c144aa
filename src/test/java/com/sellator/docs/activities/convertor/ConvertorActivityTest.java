/*
 * Runs the unit converter through its screen. The family list slides down from above its bar, the
 * keypad builds the start value, a dialog chooses the end unit, and the swap button exchanges the
 * units; the shown result is checked after each step. After every tap that starts a slide, the
 * looper is idled for a second so the layout reaches its final place.
 */
package com.sellator.docs.activities.convertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellator.docs.R;
import com.sellator.docs.TestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConvertorActivityTest {

    private ConvertorActivity activity;

    /**
     * Clicks the given button ids in the order they are given.
     */
    private void press(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Parses the converted value shown in the end text view.
     */
    private float result() {
        return Float.parseFloat(text(R.id.endTextView));
    }

    /** Taps the family bar, waits for the slide, then taps the row that the list laid out. */
    private void pickFamily(int position) {
        // The list is hidden by being placed above its bar, so a negative top means closed and a
        // top of zero or more means shown.
        View listLayout = activity.findViewById(R.id.listLayout);
        assertTrue("list hidden above the bar", listLayout.getTop() < 0);
        activity.findViewById(R.id.converter_selected_unit_container).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("list shown", listLayout.getTop() >= 0);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // getChildAt takes an index among the laid-out children, so the adapter position is offset
        // by the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("list hidden again", listLayout.getTop() < 0);
    }

    @Test
    public void familiesKeypadUnitDialogAndSwapGiveTheConvertedValue() {
        Intent intent = TestSupport.menuIntent(R.id.convertor_bttn);
        activity = Robolectric.buildActivity(ConvertorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Family 0 is pressure, which opens on bar to psi. Typing 2 gives 2 × 14.5038 ≈ 29.0075
        // psi.
        pickFamily(0);
        assertEquals("Pression", text(R.id.select_physical_label));
        assertEquals("Bar", text(R.id.StartUnit));
        assertEquals("Livre par pouce carré", text(R.id.EndUnit));
        press(R.id.kb_bttn_2);
        assertEquals("2", text(R.id.startTextView));
        assertEquals(29.0075f, result(), 0.001f);

        activity.findViewById(R.id.EndUnit).performClick();
        // Item 2 of the unit dialog is kilopascal, and 2 bar = 200 kPa.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Kilopascal", text(R.id.EndUnit));
        assertEquals(200f, result(), 0.001f);

        // The swap is checked through both unit labels and through the result going back to 2.
        activity.findViewById(R.id.switch_unit_button).performClick();
        assertEquals("Kilopascal", text(R.id.StartUnit));
        assertEquals("Bar", text(R.id.EndUnit));
        assertEquals(2f, result(), 0.001f);

        pickFamily(1);
        assertEquals("Température", text(R.id.select_physical_label));
        // Five deletes clear whatever the field held, and an emptied field shows "0".
        press(R.id.kb_bttn_delete, R.id.kb_bttn_delete, R.id.kb_bttn_delete, R.id.kb_bttn_delete, R.id.kb_bttn_delete);
        assertEquals("0", text(R.id.startTextView));
        // The second dot is ignored because the number already has one, which leaves 100.5. The
        // result matches 100.5 × 1.8 + 32 = 212.9.
        press(R.id.kb_bttn_1, R.id.kb_bttn_0, R.id.kb_bttn_0, R.id.kb_bttn_dot, R.id.kb_bttn_5, R.id.kb_bttn_dot);
        assertEquals("100.5", text(R.id.startTextView));
        assertEquals(212.9f, result(), 0.01f);
    }
}
