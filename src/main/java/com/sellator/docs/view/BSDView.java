/*
 * A RelativeLayout that carries one JSON record and shows it through an inflated bsd_item layout.
 * Each constructor passes to init, which stores the context and record and adds the inflated
 * layout as a child. Callers read the record back with getBSD and fill in the num_bordereau text
 * view returned by getNumBordereau.
 */
package com.sellator.docs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellator.docs.R;

import org.json.JSONObject;

public class BSDView extends RelativeLayout {
    private TextView numBordereau;

    private JSONObject bsd;

    private Context _context;

    public BSDView(Context context, JSONObject b) {
        super(context);
        init(context,b );
    }

    public BSDView(Context context, JSONObject b, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, b);
    }

    public BSDView(Context context, JSONObject b, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, b);
    }

    /**
     * Being public, a second call adds another inflated child and replaces both the stored record
     * and the text view reference.
     */
    public void init(Context context, JSONObject b)
    {
        _context = context;
        bsd = b;

        // Inflated without a root and then added, so the child gets RelativeLayout's default
        // layout params from addView.
        View v = View.inflate(_context, R.layout.bsd_item, null);
        addView(v);

        numBordereau = (TextView)v.findViewById(R.id.num_bordereau);

    }

    public JSONObject getBSD()
    {
        return bsd;
    }

    public TextView getNumBordereau()
    {
        return numBordereau;
    }
}
