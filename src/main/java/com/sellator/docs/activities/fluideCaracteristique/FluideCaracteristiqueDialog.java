/*
 * Shows a titleless dialog that lists fluids with the current one checked, and reports the row the
 * user taps to the hosting activity by index. newInstance stores the list and the selection as
 * JSON in the arguments. onCreateView binds the views, parses the JSON back, finds the selected
 * fluid by name and fills the list through the nested adapter, whose rows keep their name view in
 * a holder. onAttach requires the activity to implement the listener and onDetach clears it, so
 * taps are forwarded only while the dialog is attached.
 */
package com.sellator.docs.activities.fluideCaracteristique;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sellator.docs.R;
import com.sellator.docs.model.FluidCharacteristics;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FluideCaracteristiqueDialog extends DialogFragment {
    private static final String ARG_ALL_FLUIDS = "allFluids";
    private static final String ARG_SELECTED_FLUID = "selectedFluid";
    @InjectView(R.id.liquide_listView)
    ListView _listView;
    @InjectView(R.id.technic_progress_bar)
    ProgressBar _progressBar;
    private FluideCaracteristiqueDialogListener _listener;

    /**
     * Fluid implements neither Parcelable nor Serializable, so both values go into the Bundle as
     * Gson JSON strings. The list keeps its order, so indexes reported later match the caller's
     * list.
     */
    public static DialogFragment newInstance(List<FluidCharacteristics.Fluid> allFluids, FluidCharacteristics.Fluid selectedLiquid) {
        FluideCaracteristiqueDialog df = new FluideCaracteristiqueDialog();
        Gson gson = new Gson();
        Bundle args = new Bundle();
        args.putString(ARG_ALL_FLUIDS, gson.toJson(allFluids));
        args.putString(ARG_SELECTED_FLUID, gson.toJson(selectedLiquid));
        df.setArguments(args);
        return df;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the listener fails at attach time with a message naming the interface,
        // instead of at the first tap.
        try {
            _listener = (FluideCaracteristiqueDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("hosting activity must implement FluideCaracteristiqueDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    @OnItemClick(R.id.liquide_listView)
    public void onItemClick(AdapterView<?> parent, final View cell, final int position, long id) {
        // While detached, taps are ignored completely: the row is not checked and nothing is
        // reported.
        if (_listener != null) {
            _listView.setItemChecked(position, true);
            _listener.updateFluidAtIndex(position);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fluide_caracteristique_popup_liquide, container);
        ButterKnife.inject(this, view);

        Bundle args = getArguments();

        if (args != null) {
            Gson gson = new Gson();
            String jsonRepresentation = args.getString(ARG_ALL_FLUIDS);
            // The TypeToken keeps the element type, which List.class alone would lose, so Gson
            // builds Fluid objects rather than maps.
            Type collectionType = new TypeToken<List<FluidCharacteristics.Fluid>>() {
            }.getType();
            final ArrayList<FluidCharacteristics.Fluid> allFluids = gson.fromJson(jsonRepresentation, collectionType);
            jsonRepresentation = args.getString(ARG_SELECTED_FLUID);
            final FluidCharacteristics.Fluid selectedFluid = gson.fromJson(jsonRepresentation, FluidCharacteristics.Fluid.class);
            // Matching ignores case, so a selected "r410a" finds "R410A" at its index. When no
            // name matches, indexOf returns -1.
            final int selectedPosition = Iterables.indexOf(allFluids, new Predicate<FluidCharacteristics.Fluid>() {
                @Override
                public boolean apply(FluidCharacteristics.Fluid input) {
                    return input.getName().equalsIgnoreCase(selectedFluid.getName());
                }
            });

            for (FluidCharacteristics.Fluid f : allFluids) {
                System.out.println(f.getName());
            }

            // getActivity is the context, so rows are inflated with the activity's theme.
            FluideCaracteristiqueDialogAdapter adapter = new FluideCaracteristiqueDialogAdapter(getActivity(), R.layout.list_item_fluid, allFluids);
            _listView.setAdapter(adapter);
            // Single-choice mode makes the checked row here and the one set in onItemClick replace
            // each other, so at most one row is checked.
            _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            _listView.setItemChecked(selectedPosition, true);
            adapter.notifyDataSetChanged();
        }

        return view;
    }

    /**
     * Forwards the dismissal to the hosting activity when it listens for it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity activity = getActivity();
        if (activity != null && activity instanceof DialogInterface.OnDismissListener)
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog gets its content, which is why it is applied
        // to the fresh dialog here, before the view from onCreateView is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public interface FluideCaracteristiqueDialogListener {
        void updateFluidAtIndex(int position);
    }

    /**
     * Inner, non-static class: each adapter holds a reference to its dialog, and rows come from
     * the resource passed in.
     */
    public class FluideCaracteristiqueDialogAdapter extends ArrayAdapter<FluidCharacteristics.Fluid> {
        private LayoutInflater _inflater;
        private int _resource;

        public FluideCaracteristiqueDialogAdapter(Context context, int resource, List<FluidCharacteristics.Fluid> objects) {
            super(context, resource, objects);
            _inflater = LayoutInflater.from(context);
            _resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a newly inflated row gets a holder. A recycled row reuses the holder in its
            // tag, and every row is rebound so recycled views show their new fluid.
            if (convertView == null) {
                convertView = _inflater.inflate(_resource, parent, false);
                ViewHolder vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            FluidCharacteristics.Fluid fluid = getItem(position);
            vh.bindFluid(fluid);

            return convertView;
        }

        public class ViewHolder {
            @InjectView(R.id.list_item_fluid_name)
            TextView _name;

            /**
             * Injection runs once per row view, when the holder is created.
             */
            ViewHolder(View root) {
                ButterKnife.inject(this, root);
            }

            void bindFluid(FluidCharacteristics.Fluid fluid) {
                _name.setText(fluid.getName());
            }
        }
    }
}
