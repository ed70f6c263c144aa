/*
 * Shows the user's viewing history as a list grouped by day, with the newest day first.
 * refreshData reads the "history" object from the shared application data. Each key there is a
 * dd/MM/yyyy day and each value an array of entries. It flattens this into itemsList, putting a
 * {"section": day} header object before each day's entries, and gives the adapter a copy. A tap
 * looks up its row in itemsList by position: header rows do nothing, entries with a "docs" key
 * open as articles, and the rest go to the document launcher, while users who are not logged in
 * get a login prompt instead.
 */
package com.sellator.docs.tabs.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.activities.MainActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    /**
     * Rows in display order. The click handler indexes this list by position, so it has to match
     * what the adapter was last given.
     */
    protected ArrayList<JSONObject> itemsList = new ArrayList<JSONObject>();

    protected RelativeLayout fragment;
    protected ListView mListView;
    protected HistoryListAdapter mListAdapter;
    protected JSONObject history;

    /**
     * Creates the view and the adapter before calling refreshData, which uses both fragment and
     * mListAdapter.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragment = (RelativeLayout)inflater.inflate(R.layout.tab_history, container, false);


        mListView = (ListView)fragment.findViewById(R.id.history_list);
        mListAdapter = new HistoryListAdapter(getActivity(),mListView);
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                JSONObject item = itemsList.get(position);
                if(LPApplication.logged){
                    // Day header rows carry a "section" key and ignore taps.
                    if ( ! (item.has("section"))){
                        if(item.has("docs")){ //open article detail
                            Bundle article = new Bundle();
                            article.putString("article", itemsList.get(position).toString());
                            article.putString("article_type", "history_article");

                            try {
                                // A missing nf_photo key throws here and is logged, and the
                                // article still opens below without a cached image. When the value
                                // is neither empty nor the text "null", the row's current
                                // thumbnail is passed on through
                                // LPApplication.articleImageHistory.
                                if (!itemsList.get(position).getString("nf_photo").equals("null") && !itemsList.get(position).getString("nf_photo").equals("")) {
                                    ImageView iv = (ImageView)view.findViewById(R.id.artcell_iv_image);
                                    // the thumbnail may not be loaded yet
                                    if (iv.getDrawable() instanceof BitmapDrawable) {
                                        Bitmap b = ((BitmapDrawable)iv.getDrawable()).getBitmap();
                                        LPApplication.articleImageHistory=b;
                                    }
                                }
                            }catch (JSONException e) {
                                Log.d("LP","HistoryFragment articles list onItemClick() exception: "+e.toString());
                            }
                            ((MainActivity)getActivity()).showArticle(R.id.fragment_history,article,"history_article");
                        }else{//open document
                            ((MainActivity)getActivity()).documentLauncher.loadDoc(item);
                        }

                    }
                }else{
                    // Shown with no title; the action key selects the login and cancel buttons.
                    displayAlert(null ,getString(R.string.alert_not_logged),"alert_not_logged");
                }
            }
        });

        refreshData();

        return fragment;
    }

    /**
     * Rebuilds itemsList from scratch, so call it only after onCreateView. Any JSONException, for
     * example a day whose value is not an array, is logged and stops the refresh before the
     * adapter is updated.
     */
    public void refreshData() {
        try {
            // Starting from an empty object means a missing "history" key shows the empty-state
            // view instead of failing.
            history = new JSONObject();
            if (LPApplication.sharedLPApplication.data.has("history")) {
                history = LPApplication.sharedLPApplication.data.getJSONObject("history");
            }

            if(history.length() == 0){
                fragment.findViewById(R.id.history_no_items).setVisibility(View.VISIBLE);
            }else{
                fragment.findViewById(R.id.history_no_items).setVisibility(View.INVISIBLE);
            }

            ArrayList<String> dates = new ArrayList<String>();

            for(Iterator<String> iter = history.keys(); iter.hasNext(); ) {
                dates.add(iter.next());
            }

            // Keys are parsed so that days sort by calendar date. Sorted as text, a key starting
            // 02 would come before one starting 15 whatever the month or year.
            final DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Collections.sort(dates, new Comparator<String>() {
                public int compare(String o1, String o2) {

                    try {
                        Date a = formatter.parse(o1);
                        Date b = formatter.parse(o2);
                        // reverse the order: b - a
                        return b.compareTo(a);
                    }
                    catch (ParseException e) {
                        Log.d("LP","HistoryFragment refreshData() sort() exception: "+e.toString());
                    }
                    // A key that fails to parse compares equal to every other key, so its position
                    // is left to the sort.
                    return 0;
                }
            });


            itemsList.clear();

            for (String date : dates) {
                // Header rows live in the same list as entries, and both the adapter and the click
                // handler detect them by the "section" key.
                JSONObject separator = new JSONObject();
                separator.put("section",date);
                itemsList.add(separator);

                JSONArray historyOfDay = history.getJSONArray(date);
                for(int i=0; i< historyOfDay.length();i++){
                    itemsList.add(historyOfDay.getJSONObject(i));
                }
            }

            // The adapter keeps its own copy, so later changes to itemsList only show up after
            // another call here.
            mListAdapter.refreshSearch(itemsList);
            mListAdapter.notifyDataSetChanged();
        }catch (JSONException e) {
            Log.d("LP","HistoryFragment refreshData() exception: "+e.toString());
        }
    }

    /**
     * The buttons depend on action. null gives one OK button that dismisses the dialog.
     * "alert_not_logged" gives a login button and a cancel button. Any other value gives a dialog
     * with no buttons.
     */
    public void displayAlert(String title, String message, String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        if(action==null){
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
        }else if (action.equals("alert_not_logged")){
            builder.setPositiveButton("Se connecter", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity)getActivity()).openLogin(null);
                    //switch to login
                }
            });
            builder.setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alert = builder.create();
        alert.show();
    }
}
