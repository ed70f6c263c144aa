/*
 * Lists the records held by LPApplication and, for a tapped record, offers to open or e-mail a PDF
 * link built from its num_bordereau value. onCreate registers this activity on the shared
 * application object, wires the buttons and list, and requests the data, and onResume requests it
 * again. Results come in through processFinish, which rebuilds a reversed list of BSDView rows and
 * a new MesBSDAdapter each time. The add button opens FluideBDSActivity only when
 * LPApplication.logged is set.
 */
package com.sellator.docs.activities.fluideBSD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.model.AsyncResponse;
import com.sellator.docs.view.BSDView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class MesBSDActivity extends Activity implements AsyncResponse{

    private JSONArray bsdsArray = null;
    private MesBSDAdapter adapter;
    private Button addBSDButton;
    private Button retourButton;
    private ListView bsdListView;
    private ArrayList <BSDView> lesBSDS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mes_bsd);
        // Set before loadBSDS runs, so the shared object already refers to this activity when the
        // data is requested.
        LPApplication.sharedLPApplication.allBSDS = this;

        // Created once; setBSDSAdapter clears and refills this same list on every load.
        lesBSDS = new ArrayList<BSDView>();

        bsdListView = (ListView) findViewById(R.id.bsd_listview);

        addBSDButton = (Button) findViewById(R.id.add_bsd_button);
        addBSDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A logged-out user gets a message-only alert instead of the creation screen.
                if(LPApplication.logged) {
                    Intent i = new Intent(MesBSDActivity.this.getBaseContext(), FluideBDSActivity.class);
                    startActivity(i);
                }else{
                    displayAlert(null, MesBSDActivity.this.getString(R.string.alert_not_logged));
                }
            }
        });

        bsdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are in reversed order, so position 0 is the last element of the received
                // array.
                BSDView item = (BSDView)parent.getItemAtPosition(position);
                try {
                    // A record without num_bordereau throws JSONException, which is ignored, so
                    // the tap does nothing.
                    String numBordereau = item.getBSD().get("num_bordereau").toString();
                    System.out.println("NUM Bordereau "+numBordereau);
                    // The link is the fixed prefix followed by the number and ".pdf", so number 42
                    // ends in "42.pdf".
                    String lienPDF = "http://docs.example/nf_pdf/"+numBordereau+".pdf";
                    BSDAlert(lienPDF);
                } catch (JSONException e) {
                }
            }
        });

        retourButton = (Button) findViewById(R.id.infos_navbar_back_button);
        retourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });

        // onResume also calls loadBSDS and follows onCreate on first start, so the list is
        // requested twice when the activity opens.
        loadBSDS();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_mes_bsd, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBSDS();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void displayAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadBSDS(){
        LPApplication.sharedLPApplication.getAllBSDS();
    }

    @Override
    public void processFinish(JSONArray output) {
        // bsdListView must already be set here, since setBSDSAdapter uses it; a null output fails
        // at toString below.
        bsdsArray = output;

        System.out.println("Les BSDS "+bsdsArray.toString());

        setBSDSAdapter(bsdsArray);

        // setBSDSAdapter has just assigned a new adapter, so this notifies that fresh one.
        adapter.notifyDataSetChanged();
    }

    public void setBSDSAdapter(JSONArray bsdsArray){
        // Clearing first stops repeated loads from onResume from duplicating rows.
        lesBSDS.clear();

        for (int i = 0; i < bsdsArray.length(); i++) {
            try {
                // An element that is not a JSON object is skipped after its stack trace is
                // printed.
                lesBSDS.add(new BSDView(this, bsdsArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Shows the last record first, so the array [A, B, C] displays C, B, A.
        Collections.reverse(lesBSDS);
        // Each load sets a new adapter on the list instead of updating the previous one.
        adapter = new MesBSDAdapter(this, lesBSDS);
        bsdListView.setAdapter(adapter);

    }

    /**
     * The positive button opens the link through ACTION_VIEW; the neutral one shares it in an
     * e-mail through a chooser.
     */
    public void BSDAlert(final String lienPDF){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bordereau déchets");
        builder.setMessage("Que voulez-vous faire?");

        builder.setPositiveButton("Télécharger", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Uri uri = Uri.parse(lienPDF);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        builder.setNeutralButton("Envoyer par mail", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type keeps the chooser to apps that handle e-mail, and the
                // recipient list is left empty for the user to fill.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{});
                i.putExtra(Intent.EXTRA_SUBJECT, "Bordereau déchets");
                i.putExtra(Intent.EXTRA_TEXT, "Vous pouvez télécharger la fiche BSD en cliquant sur le lien suivant : "+lienPDF);
                try {
                    // When no app can send the mail, the exception is caught and a toast tells the
                    // user.
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(MesBSDActivity.this, "Vous n'avez pas moyen d'envoyer un mail. Installez une application qui puisse le faire SVP.", Toast.LENGTH_SHORT).show();
                }
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }
}
