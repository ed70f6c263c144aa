/*
 * Exercises the technical library screen. The first test searches by code and by label, opens an
 * article to see its documents grouped by type, checks that the opening was written to the
 * history, flips the favourite toggle on and off, and goes back. The second test opens the info
 * page and closes it. openTechnotheque is shared with other test classes and returns only once the
 * catalogue database file has been downloaded.
 */
package com.sellator.docs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.TestSupport;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /**
     * Goes through the main menu so the activity receives the intent the real button sends. It
     * then waits until articles.sqlite exists in the app's data directory, because searches made
     * before that would find nothing.
     */
    public static MainActivity openTechnotheque() throws Exception {
        Intent intent = TestSupport.menuIntent(R.id.technoteque_bttn);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor("the catalogue database", () -> new File(LPApplication.leFroidDir, "articles.sqlite").exists());
        return main;
    }

    /**
     * Sets the query in one of the two search fields and presses its button. It returns the result
     * list's adapter, which is read at once, so the search fills it without any wait.
     */
    private ListAdapter search(int field, int button, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(button).performClick();
        return ((ListView) activity.findViewById(R.id.technic_list)).getAdapter();
    }

    /**
     * Result rows are JSON objects, and "nm" holds the article's title.
     */
    private String title(ListAdapter results, int position) throws Exception {
        return ((JSONObject) results.getItem(position)).getString("nm");
    }

    @Test
    public void searchByCodeAndLabelOpensTheArticleWithItsDocumentsByType() throws Exception {
        activity = openTechnotheque();

        // The code 1045 gives two articles, with the thermostatic valve first.
        ListAdapter results = search(R.id.search_edit_text1, R.id.search_button1, "1045");
        assertEquals(2, results.getCount());
        assertEquals("Détendeur thermostatique TES2", title(results, 0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.technic_no_article).getVisibility());

        results = search(R.id.search_edit_text2, R.id.search_button2, "compresseur");
        assertEquals(1, results.getCount());
        assertEquals("Compresseur hermétique AE4440Y", title(results, 0));

        results = search(R.id.search_edit_text2, R.id.search_button2, "introuvable");
        assertEquals(0, results.getCount());
        // An empty result makes the no-article label visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.technic_no_article).getVisibility());

        results = search(R.id.search_edit_text1, R.id.search_button1, "10452");
        ListView list = (ListView) activity.findViewById(R.id.technic_list);
        // The rendered row is passed with the click. Idling then runs the posted work that shows
        // the article, before its views are read.
        list.performItemClick(results.getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Détendeur thermostatique TES2", ((TextView) activity.findViewById(R.id.artcell_tv_title)).getText().toString());
        ListAdapter docs = ((ListView) activity.findViewById(R.id.article_list)).getAdapter();
        // The document list interleaves header rows, which carry "section", with document rows,
        // which are identified by "ct". Here each type's header is followed by its single
        // document.
        String[] rows = { "Documentation technique", "D1", "Documentation commerciale", "D2", "Notice SAV", "D3" };
        assertEquals(rows.length, docs.getCount());
        for (int i = 0; i < rows.length; i++) {
            JSONObject row = (JSONObject) docs.getItem(i);
            assertEquals(rows[i], row.has("section") ? row.getString("section") : row.getString("ct"));
        }

        // History is keyed by day, and a fresh run has only today's key. Its first entry is the
        // article just opened, stored with its documents.
        JSONObject history = LPApplication.sharedLPApplication.data.getJSONObject("history");
        JSONObject today = history.getJSONArray(history.keys().next()).getJSONObject(0);
        assertEquals("A1", today.getString("ct"));
        assertTrue(today.has("docs"));

        View back = activity.findViewById(R.id.navbar_back_button);
        View favorite = activity.findViewById(R.id.navbar_favorites_button);
        assertEquals(View.VISIBLE, back.getVisibility());
        // The first click marks the article as a favourite and switches to the filled icon; the
        // second click unmarks it.
        favorite.performClick();
        assertTrue(LPApplication.sharedLPApplication.isFavorite(today));
        assertEquals(R.drawable.navbar_icon_fav, shadowOf(((android.widget.ImageView) favorite).getDrawable()).getCreatedFromResId());
        favorite.performClick();
        assertFalse(LPApplication.sharedLPApplication.isFavorite(today));

        // Back returns to the result list, where the back button is invisible and the favourite
        // button is gone.
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.GONE, favorite.getVisibility());
    }

    @Test
    public void infoButtonOpensTheInfosPageAndBackClosesIt() throws Exception {
        activity = openTechnotheque();
        activity.findViewById(R.id.navbar_info_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfosActivity.class.getName(), intent.getComponent().getClassName());

        InfosActivity infos = Robolectric.buildActivity(InfosActivity.class, intent).setup().get();
        // The info page loads its HTML together with a base URL. The shadow keeps the data of the
        // last such call, and that data must contain the contact address.
        String html = shadowOf((android.webkit.WebView) infos.findViewById(R.id.infos_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("doc@docs.example"));
        infos.findViewById(R.id.infos_navbar_back_button).performClick();
        assertTrue(infos.isFinishing());
    }
}
