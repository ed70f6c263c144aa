/*
 * Covers the BSD screens: the list screen opened from the menu, the creation screen opened by its
 * add button, the fluid dialog used to add rows, and the server's answer to validation. The client
 * code logged in before opening decides the outcome. With "101" the new BSD is accepted and listed
 * first with its PDF; with "999" it is refused; with no login the add button only shows an alert.
 */
package com.sellator.docs.activities.fluideBSD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.TestSupport;
import com.sellator.docs.view.BSDView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MesBSDActivityTest {

    /**
     * Compared word for word with the alert that the app raises.
     */
    private static final String NEW_BSD_FAILED = "Le BSD n'a pas pu être créé, veuillez vérifier votre connexion internet";

    /**
     * Logs a client in only when clientCt is non-null; otherwise the login state is left as it is.
     * The controller is returned so that a test can pause and resume the list screen.
     */
    private ActivityController<MesBSDActivity> openMyBsds(String clientCt) throws Exception {
        if (clientCt != null) {
            LPApplication.sharedLPApplication.login(new JSONObject()
                    .put("ct", clientCt).put("login", "dupont").put("nom", "Jean Dupont").put("interne", "0"));
        }
        Intent intent = TestSupport.menuIntent(R.id.fluide_bsd_bttn);
        return Robolectric.buildActivity(MesBSDActivity.class, intent).setup();
    }

    /**
     * The add button has to start the creation screen, which is then built from that same intent.
     */
    private FluideBDSActivity openNewBsd(MesBSDActivity list) {
        list.findViewById(R.id.add_bsd_button).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(FluideBDSActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FluideBDSActivity.class, intent).setup().get();
    }

    /** Adds a row; gives the fluid that the dialog showed checked when it opened. */
    private int addRow(FluideBDSActivity bsd, int fluid, String bottle, String weight) {
        // Showing the dialog is a fragment transaction that runs only when the looper is idled.
        // The fragment is then found by its tag.
        bsd.findViewById(R.id.select_fluide_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) bsd.getSupportFragmentManager().findFragmentByTag("fluidesBSDDialog");
        ListView fluids = (ListView) dialog.getView().findViewById(R.id.liquide_listView);
        // The checked position is read before the click, so the caller learns which fluid the
        // dialog had preselected.
        int checked = fluids.getCheckedItemPosition();
        // The item is clicked without a view, with its position as the id. Idling then lets the
        // dialog close and the screen take the chosen fluid.
        fluids.performItemClick(null, fluid, fluid);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) bsd.findViewById(R.id.ref_bouteille_field)).setText(bottle);
        ((EditText) bsd.findViewById(R.id.weight_field)).setText(weight);
        bsd.findViewById(R.id.add_fluide_button).performClick();
        return checked;
    }

    private String alertAfterValidation(FluideBDSActivity bsd) throws Exception {
        ShadowAlertDialog.reset();
        bsd.findViewById(R.id.valider_bsd).performClick();
        TestSupport.waitFor("the BSD alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void newBsdIsKeptByTheServerAndListedFirstWithItsPdf() throws Exception {
        ActivityController<MesBSDActivity> controller = openMyBsds("101");
        MesBSDActivity list = controller.get();
        FluideBDSActivity bsd = openNewBsd(list);

        addRow(bsd, 3, "B-2001", "10.5");
        assertEquals("R404A", ((TextView) bsd.findViewById(R.id.type_refrigerant)).getText().toString());
        // The second dialog opened with position 3 checked, which is the fluid picked for the
        // first row.
        assertEquals(3, addRow(bsd, 2, "B-2002", "4"));
        ListView rows = (ListView) bsd.findViewById(R.id.liste_bsd);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("B-2002", ((JSONObject) rows.getAdapter().getItem(1)).getString("num"));

        // Validation goes to the server, and the helper waits for the alert that reports the
        // answer.
        assertEquals("Le BSD a été créé avec succès", alertAfterValidation(bsd));

        // Pausing and resuming makes the list screen load its BSDs again; they arrive
        // asynchronously.
        controller.pause().resume();
        final ListView bsds = (ListView) list.findViewById(R.id.bsd_listview);
        // The wait ends when the top entry's name lists both fluids of the new BSD.
        TestSupport.waitFor("the new BSD in the list", () -> bsds.getAdapter() != null && bsds.getAdapter().getCount() > 0
                && ((BSDView) bsds.getAdapter().getItem(0)).getBSD().getString("nom").contains("R134a, R404A"));
        JSONObject top = ((BSDView) bsds.getAdapter().getItem(0)).getBSD();
        // The name is built as "BSD <number> - <fluids>", and every other entry has a smaller
        // number, so the list runs newest first.
        int num = top.getInt("num_bordereau");
        assertEquals("BSD " + num + " - R134a, R404A", top.getString("nom"));
        for (int i = 1; i < bsds.getAdapter().getCount(); i++) {
            assertTrue(((BSDView) bsds.getAdapter().getItem(i)).getBSD().getInt("num_bordereau") < num);
        }

        // Tapping an entry offers its PDF. Accepting starts an ACTION_VIEW whose URL ends in
        // /nf_pdf/<number>.pdf.
        bsds.performItemClick(null, 0, 0);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://docs.example/nf_pdf/" + num + ".pdf", view.getData().toString());
    }

    @Test
    public void aBsdTheServerRefusesShowsTheFailureAlert() throws Exception {
        // The served data refuses a BSD for client "999".
        FluideBDSActivity bsd = openNewBsd(openMyBsds("999").get());
        addRow(bsd, 0, "B-1", "1");
        assertEquals(NEW_BSD_FAILED, alertAfterValidation(bsd));
    }

    @Test
    public void loggedOutTheAddButtonShowsTheNotLoggedAlert() throws Exception {
        // Logging out first means no client is set, because openMyBsds(null) skips the login.
        LPApplication.sharedLPApplication.logout();
        MesBSDActivity list = openMyBsds(null).get();
        list.findViewById(R.id.add_bsd_button).performClick();
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.alert_not_logged),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
