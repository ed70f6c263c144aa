package com.sellator.docs.activities.fluideBSD;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellator.docs.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over a JSONArray of objects. Each row shows the "type", "num" and "poids" fields, and
 * the list stays empty until updateEntity is called.
 */
public class FluideBSDAdapter extends BaseAdapter {

    public ListView mListView;
    /**
     * Default context for layout inflation.
     */
    private Context mContext;
    /**
     * Content.
     */
    private JSONArray mEntity;
    /**
     * Property for inner layout inflation.
     */
    public LayoutInflater mInflater;

    /**
     * Basic instance constructor.
     *
     * @param context
     *            Context used for layout inflation
     * @param listView
     *            List view displaying the entries
     */
    public FluideBSDAdapter(final Context context, final ListView listView) {
        super();

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = listView;

    }

    /**
     * Update values.
     *
     * @param object
     *            New data to be set.
     */

    public void updateEntity(JSONArray object) {
        // Replacing the array and notifying makes the list view call getCount and getView again.
        // Passing null empties the list, because getCount then returns 0.
        mEntity = object;
        notifyDataSetChanged();
    }

    /**
     * See Adapter#getCount()
     *
     * @return Count of entries
     */
    @Override
    public int getCount() {
        // A null array counts as zero rows, so the adapter can be attached before any data
        // arrives.
        return mEntity == null ? 0 : mEntity.length();
    }
    /**
     * See Adapter#getItem(int position)
     *
     * @param position
     *            Position
     *
     * @return Object at the given position
     */
    @Override
    public JSONObject getItem(final int position) {
        JSONObject object = null;
        if(mEntity != null) {
            try {
                // getJSONObject throws when the position is outside the array or the element is
                // not an object, and null is returned in that case.
                object = mEntity.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }
    /**
     * See Adapter#getItemId(int position)
     *
     * @param position
     *            Position
     *
     * @return Id for entry at the given position
     */
    @Override
    public long getItemId(final int position) {
        // Ids are the positions themselves, so they do not follow an entry across updateEntity
        // calls.
        return position;
    }

    @Override
    public View getView(final int position, final View pView, final ViewGroup pParent) {
        View view = pView;
        TextView refrigerantView;
        TextView quantityView;
        TextView weightView;
        // A recycled row already carries a ViewHolder tag, which saves three findViewById lookups
        // on each bind.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.fluide_bsd_row, pParent, false);
            refrigerantView = (TextView) view.findViewById(R.id.title_entity);
            quantityView = (TextView) view.findViewById(R.id.quantity_textView);
            weightView = (TextView) view.findViewById(R.id.weight_textView);
            // The constructor takes quantity, weight, then refrigerant.
            view.setTag(new ViewHolder(quantityView, weightView, refrigerantView));
        } else {
            ViewHolder holder = (ViewHolder) view.getTag();
            refrigerantView = holder.mRefrigerant;
            quantityView = holder.mQuantity;
            weightView = holder.mWeight;
        }
        JSONObject entity = getItem(position);

        // optString returns an empty string for a missing key, so absent fields show as blank
        // instead of throwing.
        quantityView.setText(entity.optString("num"));
        weightView.setText(entity.optString("poids"));
        refrigerantView.setText(entity.optString("type"));

        Log.d("entity",""+entity);
        return view;
    }
    /**
     * ViewHolder.
     *
     */
    static final class ViewHolder {
        /**
         * Text view for the quantity.
         */
        final TextView mQuantity;
        /**
         * Text view for the weight.
         */
        final TextView mWeight;
        /**
         * Text view for the refrigerant type.
         */
        final TextView mRefrigerant;

        /**
         * Basic constructor.
         *
         * Initialize the different widgets of the view holder.
         *
         * @param quantity
         *            Quantity text view
         * @param weight
         *            Weight text view
         * @param refrigerant
         *            Refrigerant type text view
         */
        public ViewHolder(final TextView quantity, final TextView weight,
                          final TextView refrigerant) {

            mQuantity = quantity;
            mWeight = weight;
            mRefrigerant = refrigerant;
        }
    }

}
