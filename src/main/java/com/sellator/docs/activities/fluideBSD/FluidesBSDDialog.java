/*
 * Shows the fluids in a single-choice list dialog and passes the index of the tapped row to the
 * hosting activity. newInstance stores the array and the selected index as strings in the
 * arguments. onCreateView parses them back, fills an ArrayAdapter of JSON objects and checks the
 * selected row. The listener exists only between onAttach and onDetach, so only clicks in that
 * window reach the host.
 */
package com.sellator.docs.activities.fluideBSD;

import android.app.Activity;
import android.content.Context;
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

import com.sellator.docs.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FluidesBSDDialog extends DialogFragment {
    private static final String ARG_ALL_FLUIDS = "allFluids";
    private static final String ARG_SELECTED_FLUID = "selectedFluid";

    @InjectView(R.id.technic_progress_bar) ProgressBar _progressBar;
    @InjectView(R.id.liquide_listView) ListView _listView;

    private FluideBSDDialogListener _listener;

    public interface FluideBSDDialogListener {
        public void updateFluidAtIndex(int index);
    }

    /**
     * The array goes in as text and is parsed again in onCreateView, so the dialog works on its
     * own objects; the index is also stored as text (2 becomes "2") and read back with
     * Integer.parseInt.
     */
    public static DialogFragment newInstance(JSONArray allFluids, int selectedLiquid) {
        FluidesBSDDialog df = new FluidesBSDDialog();

        Bundle args = new Bundle();
        args.putString(ARG_ALL_FLUIDS, allFluids.toString());
        args.putString(ARG_SELECTED_FLUID, String.valueOf(selectedLiquid));
        df.setArguments(args);

        return df;
    }

    // The activity hosting the dialog must implement FluideBSDDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // This cast enforces the contract, so a host without the listener fails at once with a
            // clearer message.
            _listener = (FluideBSDDialogListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity does NOT implement interface FluideBSDDialogListener
            throw new ClassCastException("hosting activity must implement FluideBSDDialogListener");
        }
    }

    // Dissociate the listener from the dialog
    @Override
    public void onDetach() {
        super.onDetach();
        _listener = null;
    }

    /**
     * Listener for fluid selection in the list view
     */
    @OnItemClick(R.id.liquide_listView)
    public void onItemClick(AdapterView<?> parent, final View cell, int position, long id) {
        // Clicks after onDetach are ignored; otherwise the row is checked before the host is told,
        // so the highlight matches the index passed on.
        if (_listener != null) {
            _listView.setItemChecked(position, true);
            _listener.updateFluidAtIndex(position);
        }
    }

    // Views are bound in onCreateView since the dialog may be displayed from
    // scratch or re-created after having been opened at least once.
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, so this runs
        // before inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fluide_caracteristique_popup_liquide, container);
        // Fills _progressBar and _listView and wires onItemClick; the list code below depends on
        // it.
        ButterKnife.inject(this, view);

        // Retrieve parameter values passed to the dialog (if any)
        Bundle args = getArguments();
        if (args != null) {
            String jsonRepresentation = args.getString(ARG_ALL_FLUIDS);
            ArrayList<JSONObject> allBSDFluids = new ArrayList<JSONObject>();

            try {
                // Bad input lands in the catch below. A malformed string leaves the list empty,
                // and a non-object element at index 3 keeps only entries 0 to 2.
                JSONArray bsdFluidsArray = new JSONArray(jsonRepresentation);
                if (bsdFluidsArray != null) {
                    for (int i=0;i<bsdFluidsArray.length();i++){
                        allBSDFluids.add(bsdFluidsArray.getJSONObject(i));
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Create the list adapter and assign it to the list view
            FluideBSDDialogAdapter adapter = new FluideBSDDialogAdapter(getActivity(), R.layout.list_item_fluid, allBSDFluids);
            _listView.setAdapter(adapter);
            // In the default no-choice mode setItemChecked has no effect, so the mode is set
            // before the stored row is checked. A missing or non-numeric index makes parseInt
            // throw.
            _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            _listView.setItemChecked(Integer.parseInt(args.getString(ARG_SELECTED_FLUID)), true);
            adapter.notifyDataSetChanged();
        }

        return view;
    }

    /**
     * Draws one row per fluid object with the given layout. Each row reuses a holder kept in its
     * view tag, so the name view is looked up only when the row is first inflated.
     */
    public class FluideBSDDialogAdapter extends ArrayAdapter<JSONObject> {

        private LayoutInflater _inflater;
        private int _resource;

        public FluideBSDDialogAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
            _inflater = LayoutInflater.from(context);
            _resource = resource;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // ViewHolder pattern
            if(view == null) {
                view = _inflater.inflate(_resource, parent, false);
                ViewHolder vh = new ViewHolder(view);
                view.setTag(vh);
            }
            ViewHolder vh = (ViewHolder)view.getTag();

            JSONObject fluid = getItem(position);
            vh.bindFluid(fluid);

            return view;

        }

        public class ViewHolder {

            @InjectView(R.id.list_item_fluid_name) TextView _name;

            ViewHolder(View root) {
                ButterKnife.inject(this, root);
            }

            void bindFluid(JSONObject fluid) {
                try {
                    // A fluid without "type" makes get throw; the exception is printed and the
                    // name view keeps its previous text.
                    _name.setText(fluid.get("type").toString());
                }catch(Exception exception){
                    exception.printStackTrace();
                }
            }
        }
    }
}
