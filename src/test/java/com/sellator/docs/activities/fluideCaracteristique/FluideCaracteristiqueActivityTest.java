/*
 * Tests the fluid pressure–temperature screen. It picks a fluid in a dialog, types a temperature
 * or a pressure on the app's own keypad, toggles the pressure unit and scrolls the scale, checking
 * each value against the fluid's table. The helpers share the activity field: press focuses a
 * field both in the view and in the shadow so that keypad keys reach it, and type then taps the
 * scale area to close the keypad. Further tests cover a lone minus or dot, the hidden keypad
 * across pause and resume, and the landscape layout.
 */
package com.sellator.docs.activities.fluideCaracteristique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellator.docs.R;
import com.sellator.docs.TestSupport;
import com.sellator.docs.components.CustomScrollView;
import com.sellator.docs.view.ScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FluideCaracteristiqueActivityTest {

    private FluideCaracteristiqueActivity activity;

    /**
     * Builds the screen from the menu's intent, then idles so that work posted during setup has
     * run.
     */
    private FluideCaracteristiqueActivity startFromMenu() {
        Intent intent = TestSupport.menuIntent(R.id.fluide_caracteristic_bttn);
        activity = Robolectric.buildActivity(FluideCaracteristiqueActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /** The number before the unit, e.g. 68.23 for "68.23 psi". */
    private float value(int id) {
        // Takes the text before the first space.
        return Float.parseFloat(field(id).getText().toString().split(" ")[0]);
    }

    private void press(int fieldId, int... keys) {
        field(fieldId).requestFocus();
        // Robolectric's activity reports the focused view only once told
        shadowOf(activity).setCurrentFocus(field(fieldId));
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    /** Presses the keys in the field, then closes the keypad. */
    private void type(int fieldId, int... keys) {
        press(fieldId, keys);
        // Closing the keypad commits the typed value, after which the field shows the value with
        // its unit.
        activity.findViewById(R.id.scaleImage_layout).performClick();
    }

    /** The toggle's listener takes one click a frame. */
    private void toggleUnit() {
        activity.findViewById(R.id.fluid_toggle_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fluidDialogKeypadToggleAndScaleGiveTheTablePressures() {
        startFromMenu();
        activity.findViewById(R.id.select_fluide_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(FluideCaracteristiqueDialog.class.getName());
        ListView fluids = (ListView) dialog.getView().findViewById(R.id.liquide_listView);
        // Item 2 of the fluid list is R134a.
        fluids.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("R134a", ((TextView) activity.findViewById(R.id.select_fluide_button)).getText().toString());

        // 20 °C: 4.704 bar gauge in the table, shown in psi at first
        type(R.id.current_temp_field, R.id.kb_bttn_2, R.id.kb_bttn_0);
        assertEquals("20 °C", field(R.id.current_temp_field).getText().toString());
        assertTrue(field(R.id.current_pressure_field).getText().toString().endsWith(" psi"));
        // 4.704 bar × 14.5038 ≈ 68.23 psi.
        assertEquals(68.23f, value(R.id.current_pressure_field), 0.01f);

        toggleUnit();
        // In bar the pressure is shown with one decimal.
        assertEquals("4.7 bar", field(R.id.current_pressure_field).getText().toString());
        // the scale's labels are laid out anew for their new text
        ScaleImageView image = (ScaleImageView) activity.findViewById(R.id.scaleImage);
        // Each label's laid-out width must equal its measured width within one pixel.
        for (int i = 0; i < image.getChildCount(); i++) {
            assertEquals(image.getChildAt(i).getMeasuredWidth(), image.getChildAt(i).getWidth(), 1f);
        }
        toggleUnit();
        // 68.17 equals 4.7 × 14.5038, which is the rounded bar value converted back, not the 68.23
        // shown at first.
        assertEquals(68.17f, value(R.id.current_pressure_field), 0.01f);
        // The third toggle goes back to bar, so the pressure typed next is read in bar.
        toggleUnit();

        // 5 bar gauge lies between the rows of 21 °C (4.882) and 22 °C (5.065)
        type(R.id.current_pressure_field, R.id.kb_bttn_5);
        // Interpolating gives 21 + (5 − 4.882) / (5.065 − 4.882) = 21 + 0.118 / 0.183 ≈ 21.645.
        assertEquals(21.64f, value(R.id.current_temp_field), 0.01f);
        // 0.05 bar gauge is the table's row of -25 °C
        type(R.id.current_pressure_field, R.id.kb_bttn_0, R.id.kb_bttn_dot, R.id.kb_bttn_0, R.id.kb_bttn_5);
        assertEquals("-25 °C", field(R.id.current_temp_field).getText().toString());

        // the scale's right end is the table's highest temperature
        CustomScrollView scale = (CustomScrollView) activity.findViewById(R.id.scrollView_scale);
        // Scrolling to the image's width minus the view's width brings the scale's right end into
        // view.
        scale.scrollTo(image.getWidth() - scale.getWidth(), 0);
        assertEquals(80f, value(R.id.current_temp_field), 0.01f);
        // The pressure at the top of the table is still shown in bar.
        assertEquals(25.32f, value(R.id.current_pressure_field), 0.01f);
    }

    @Test
    public void aLoneMinusOrDotCountsAsZero() {
        startFromMenu();
        // A lone minus is committed as 0.
        type(R.id.current_temp_field, R.id.kb_bttn_dash);
        assertEquals("0 °C", field(R.id.current_temp_field).getText().toString());

        // the temperature holds a lone "." when the pressure field takes the focus
        press(R.id.current_temp_field, R.id.kb_bttn_dot);
        // Moving the focus while the temperature holds only a dot computes no pressure, so that
        // field stays empty.
        field(R.id.current_pressure_field).requestFocus();
        assertEquals("", field(R.id.current_pressure_field).getText().toString());
    }

    @Test
    public void pauseAndResumeLeaveTheHiddenKeypadHidden() {
        Intent intent = TestSupport.menuIntent(R.id.fluide_caracteristic_bttn);
        ActivityController<FluideCaracteristiqueActivity> controller =
                Robolectric.buildActivity(FluideCaracteristiqueActivity.class, intent).setup();
        activity = controller.get();
        // The keypad starts hidden, and pausing then resuming must not show it.
        assertEquals(View.GONE, activity.findViewById(R.id.fluid_keyboard).getVisibility());
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.fluid_keyboard).getVisibility());
    }

    @Test
    public void startsInLandscapeWithTheFluidNameAndNoFluidButton() {
        // The "+land" qualifier is added before the activity is built, so the landscape layout is
        // used. That layout has no fluid button and shows the default fluid's name instead.
        RuntimeEnvironment.setQualifiers("+land");
        startFromMenu();
        assertNull(activity.findViewById(R.id.select_fluide_button));
        assertEquals("R22", ((TextView) activity.findViewById(R.id.selected_fluid_text)).getText().toString());
        assertTrue(field(R.id.current_temp_field).getText().toString().endsWith(" °C"));
    }
}
