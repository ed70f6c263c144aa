/*
 * Adapter over a JSONArray of liquids that is replaced as a whole through updateLiquids, which
 * also refreshes the list. With no array set, getCount reports zero and getItem returns null. Item
 * ids are the positions. getView inflates a row on first use, keeps its text view in a holder,
 * then fetches the item and logs it under the tag LIQUIDE.
 */
package com.sellator.docs.activities.fluideCaracteristique;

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

public class FluideCaracteristiqueFluideAdapter extends BaseAdapter {

    public ListView mListView;
    public LayoutInflater mInflater;
    private Context mContext;
    private JSONArray mLiquide;

    public FluideCaracteristiqueFluideAdapter(final Context context, ListView listView) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = listView;
    }

    public void updateLiquids(JSONArray liquides) {
        mLiquide = liquides;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // mLiquide stays null until updateLiquids is first called.
        return mLiquide == null ? 0 : mLiquide.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject item = null;
        if (mLiquide != null) {
            try {
                // getJSONObject throws when the position is out of range or the entry is not an
                // object; the trace is printed and null is returned.
                item = mLiquide.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A holder is built only for a new row. Recycled rows keep the holder already in their
        // tag.
        if (rowView == null) {
            final LayoutInflater li = LayoutInflater.from(mContext);
            rowView = li.inflate(R.layout.convertor_quantity_row, parent, false);

            TextView liquideName = (TextView) rowView.findViewById(R.id.simpleRowTextView);
            final ViewHolder vh = new ViewHolder(liquideName);
            rowView.setTag(vh);
        }

        final JSONObject json = getItem(position);

        Log.d("LIQUIDE", "" + json);

        return rowView;
    }

    static final class ViewHolder {
        final TextView mLiquideName;

        public ViewHolder(TextView liquideName) {
            mLiquideName = liquideName;
        }
    }
}
