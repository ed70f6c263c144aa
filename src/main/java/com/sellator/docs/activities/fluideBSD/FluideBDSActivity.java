/*
 * Collects bottles for a BSD. A dialog picks the refrigerant from an index of fluids, and addRow
 * appends the chosen type, the typed bottle reference and the weight to rows. The validate button
 * wraps rows with the logged-in client's id and passes them to LPApplication.addNewBSD. The same
 * rows array is handed to the adapter, which is told to refresh after each change.
 */
package com.sellator.docs.activities.fluideBSD;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.io.CharStreams;
import com.sellator.docs.LPApplication;
import com.sellator.docs.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a new BSD: one row per bottle (refrigerant type, bottle reference, weight), then sends it
 * for the logged-in client through LPApplication.addNewBSD.
 */
public class FluideBDSActivity extends FragmentActivity implements FluidesBSDDialog.FluideBSDDialogListener {

    private static final String DIALOG_TAG = "fluidesBSDDialog";

    /**
     * JSON objects that each carry a "type"; loaded once in onCreate and passed to the picker
     * dialog.
     */
    private JSONArray fluidesIndex;
    /**
     * Grows by one object per added bottle, with keys type, num and poids; it is sent as is on
     * validation.
     */
    private JSONArray rows = new JSONArray();
    /**
     * Index preselected when the dialog reopens. selectedType stays null until a fluid is picked,
     * and while it is null addRow adds nothing.
     */
    private int selectedFluid = 0;
    private String selectedType;
    private FluideBSDAdapter adapter;
    private TextView typeRefrigerant;
    private EditText refBouteilleField;
    private EditText weightField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fluide_bsd);
        LPApplication.sharedLPApplication.setCurrentActivity(this);

        fluidesIndex = loadFluidesIndex();

        typeRefrigerant = (TextView) findViewById(R.id.type_refrigerant);
        refBouteilleField = (EditText) findViewById(R.id.ref_bouteille_field);
        weightField = (EditText) findViewById(R.id.weight_field);

        ListView listView = (ListView) findViewById(R.id.liste_bsd);
        adapter = new FluideBSDAdapter(this, listView);
        listView.setAdapter(adapter);
        adapter.updateEntity(rows);

        findViewById(R.id.select_fluide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment df = FluidesBSDDialog.newInstance(fluidesIndex, selectedFluid);
                df.show(getSupportFragmentManager(), DIALOG_TAG);
            }
        });

        findViewById(R.id.add_fluide_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRow();
            }
        });

        findViewById(R.id.valider_bsd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject bsd = new JSONObject();
                    // A missing login object or client ct throws JSONException, which is reported
                    // as not logged in; nothing is sent then.
                    bsd.put("client", LPApplication.sharedLPApplication.data.getJSONObject("login").getString("ct"));
                    bsd.put("fluides", rows);
                    LPApplication.sharedLPApplication.addNewBSD(bsd);
                } catch (JSONException e) {
                    displayAlert(null, getString(R.string.alert_not_logged));
                }
            }
        });

        findViewById(R.id.infos_navbar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A row needs a chosen refrigerant, a bottle reference and a weight; an incomplete one is not
     * added.
     */
    private void addRow() {
        String num = refBouteilleField.getText().toString().trim();
        String poids = weightField.getText().toString().trim();
        // An incomplete row is dropped silently and the typed text is kept, so the user can finish
        // it.
        if (selectedType == null || TextUtils.isEmpty(num) || TextUtils.isEmpty(poids)) {
            return;
        }
        try {
            JSONObject row = new JSONObject();
            row.put("type", selectedType);
            row.put("num", num);
            // The weight is stored as the trimmed text, not parsed as a number.
            row.put("poids", poids);
            rows.put(row);
        } catch (JSONException e) {
            Log.d("LP", "FluideBDSActivity addRow() exception: " + e.toString());
        }
        // Fields are cleared only after an add, and the selected type stays for the next bottle of
        // the same refrigerant.
        refBouteilleField.setText("");
        weightField.setText("");
        adapter.updateEntity(rows);
    }

    /**
     * The index downloaded at start (indexFluides.json), or the bundled one when it is absent or
     * empty.
     */
    private JSONArray loadFluidesIndex() {
        JSONArray index = new JSONArray();
        File file = new File(LPApplication.leFroidDir, "indexFluides.json");
        try {
            if (file.exists()) {
                index = new JSONArray(readAll(new FileInputStream(file)));
            }
            // An empty downloaded array also falls back to the bundled index. Any exception ends
            // loading, and the array last assigned, possibly empty, is returned.
            if (index.length() == 0) {
                index = new JSONArray(readAll(getResources().openRawResource(R.raw.fluides_index)));
            }
        } catch (Exception e) {
            Log.d("LP", "FluideBDSActivity loadFluidesIndex() exception: " + e.toString());
        }
        return index;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        // try-with-resources closes the reader, and with it the stream; the text is decoded as
        // UTF-8.
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            return CharStreams.toString(reader);
        }
    }

    @Override
    public void updateFluidAtIndex(int index) {
        try {
            // Called by the dialog with the picked position. selectedFluid is set before the
            // lookup, so if the lookup fails the previous type stays shown.
            selectedFluid = index;
            selectedType = fluidesIndex.getJSONObject(index).getString("type");
            typeRefrigerant.setText(selectedType);
        } catch (JSONException e) {
            Log.d("LP", "FluideBDSActivity updateFluidAtIndex() exception: " + e.toString());
        }
        // The dialog is found by the tag it was shown with and dismissed here, after the choice is
        // applied.
        DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (df != null) {
            df.dismiss();
        }
    }

    public void displayAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null title, as passed by the not-logged alert, leaves the dialog without a title.
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
