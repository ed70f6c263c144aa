/*
 * Shows the technic tab. Two search boxes query the local articles database through
 * LPApplication.getArticles, and the cursor feeds TechnicListAdapter. Tapping a result records it
 * in the history and asks MainActivity to show it as an article over this tab.
 */
package com.sellator.docs.tabs.technic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.activities.MainActivity;

import org.json.JSONObject;

/**
 * Technic tab: searches the local catalogue database by article code or by label.
 */
public class TechnicFragment extends Fragment {

    protected RelativeLayout fragment;
    protected ListView mListView;
    protected TechnicListAdapter mListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = (RelativeLayout) inflater.inflate(R.layout.tab_technic, container, false);

        mListView = (ListView) fragment.findViewById(R.id.technic_list);
        mListAdapter = new TechnicListAdapter(getActivity(), mListView);
        mListView.setAdapter(mListAdapter);

        final EditText codeField = (EditText) fragment.findViewById(R.id.search_edit_text1);
        final EditText labelField = (EditText) fragment.findViewById(R.id.search_edit_text2);
        fragment.findViewById(R.id.search_button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search text is trimmed before use; the code box searches cd, and the label
                // box searches nm and nm_rech.
                search(LPApplication.SEARCH_CODE, codeField.getText().toString().trim());
            }
        });
        fragment.findViewById(R.id.search_button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(LPApplication.SEARCH_LIBELLE, labelField.getText().toString().trim());
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject article = (JSONObject) mListAdapter.getItem(position);
                ImageView iv = (ImageView) view.findViewById(R.id.artcell_iv_image);
                // When the row's image is a loaded bitmap, it is stored in a static field of
                // LPApplication before the article opens.
                if (iv.getDrawable() instanceof BitmapDrawable) {
                    LPApplication.articleImageTechnic = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                }
                LPApplication.sharedLPApplication.addToHistory(article);

                Bundle args = new Bundle();
                // The article reaches ArticleFragment as its JSON text under "article", with
                // article type technic_article.
                args.putString("article", article.toString());
                ((MainActivity) getActivity()).showArticle(R.id.fragment_technic, args, "technic_article");
            }
        });

        return fragment;
    }

    /**
     * searchType is LPApplication.SEARCH_CODE (article code) or SEARCH_LIBELLE (label); the text
     * may match any part of the field.
     */
    public void search(int searchType, String text) {
        Cursor cursor = null;
        SQLiteDatabase db = LPApplication.sharedLPApplication.getArticles();
        if (db != null) {
            // Wildcards on both ends match the text anywhere, e.g. "12" matches cd "A123", and an
            // empty text gives "%%", which matches every non-null value. The text is bound as an
            // argument, so quotes in it do not alter the query, though % and _ still act as
            // wildcards.
            String pattern = "%" + text + "%";
            try {
                if (searchType == LPApplication.SEARCH_CODE) {
                    cursor = db.rawQuery("SELECT * FROM articles WHERE cd LIKE ? ORDER BY cd",
                            new String[] { pattern });
                } else {
                    cursor = db.rawQuery("SELECT * FROM articles WHERE nm LIKE ? OR nm_rech LIKE ? ORDER BY nm",
                            new String[] { pattern, pattern });
                }
            } catch (Exception e) {
                Log.d("LP", "TechnicFragment search() exception: " + e.toString());
            }
        }
        // With no database or a failed query the cursor stays null, which shows the no-article
        // message just as an empty result does; the adapter receives the null cursor too.
        boolean found = cursor != null && cursor.getCount() > 0;
        fragment.findViewById(R.id.technic_no_article).setVisibility(found ? View.INVISIBLE : View.VISIBLE);
        mListAdapter.refreshSearch(cursor);
        mListAdapter.notifyDataSetChanged();
    }
}
