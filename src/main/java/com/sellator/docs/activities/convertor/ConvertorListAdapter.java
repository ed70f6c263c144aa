/*
 * Adapter for a list of conversion families that shows each family's name in a reusable row.
 */
package com.sellator.docs.activities.convertor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellator.docs.R;
import com.sellator.docs.model.Conversion.ConversionFamily;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per conversion family, showing the family's name.
 */
public class ConvertorListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ConversionFamily> mFamilies = new ArrayList<ConversionFamily>();

    public ConvertorListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself, not a copy, so later changes by the caller appear on the next
     * refresh; null is accepted and shows no rows.
     */
    public void updatePhysicalQuantity(List<ConversionFamily> families) {
        mFamilies = families;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is never reached with one.
        return mFamilies == null ? 0 : mFamilies.size();
    }

    @Override
    public ConversionFamily getItem(int position) {
        return mFamilies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and only their text is reset.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.convertor_quantity_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.simpleRowTextView)).setText(getItem(position).getName());
        return view;
    }
}
