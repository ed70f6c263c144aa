/*
 * Draws each BSDView as a row showing the nom and num_bordereau values of its record, inflating
 * the row layout on every call.
 */
package com.sellator.docs.activities.fluideBSD;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellator.docs.R;
import com.sellator.docs.view.BSDView;

import java.util.ArrayList;

import org.json.JSONException;

public class MesBSDAdapter extends ArrayAdapter <BSDView>{
    /**
     * Both view fields are overwritten on each getView call and hold only the last drawn row's
     * views.
     */
    private TextView nomBSD;
    private TextView numBordereau;
    private ArrayList <BSDView> bsds;
    private Context context;

    public MesBSDAdapter(Context context, ArrayList <BSDView> objects) {
        super(context, R.layout.bsd_item, objects);
        // The list is kept by reference, the same list the activity clears and refills.
        this.bsds = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.bsd_item, parent, false);
        nomBSD = (TextView) view.findViewById(R.id.titre_bsd);
        numBordereau = (TextView) view.findViewById(R.id.num_bordereau);

        try {
            // A record missing either key throws JSONException, which is printed. The row then
            // keeps the layout's default text, or shows only the name if num_bordereau alone is
            // missing.
            nomBSD.setText(bsds.get(position).getBSD().get("nom").toString());
            numBordereau.setText(bsds.get(position).getBSD().get("num_bordereau").toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
            return view;
        }
    }
