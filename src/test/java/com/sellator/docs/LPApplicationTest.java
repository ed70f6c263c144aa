/*
 * Robolectric tests of LPApplication's history and favourites, run against the shared application
 * instance and read back from its data object. The helpers build an article, which carries a docs
 * array, and a document, which does not, so that the same ct can check the two kinds are kept
 * apart.
 */
package com.sellator.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LPApplicationTest {

    private final LPApplication app = LPApplication.sharedLPApplication;

    private static JSONObject article(String ct) throws Exception {
        return new JSONObject().put("ct", ct).put("nm", "Article " + ct).put("docs", new JSONArray());
    }

    private static JSONObject document(String ct) throws Exception {
        return new JSONObject().put("ct", ct).put("descrip", "Document " + ct);
    }

    @Test
    public void historyKeepsAnEntryOncePerDayAndOnlyTheLastDays() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        JSONObject history = new JSONObject();
        // Fills one entry per day for the HISTORY_MAX days before today. Adding today's entry
        // makes HISTORY_MAX plus one days, so the test expects the oldest day, HISTORY_MAX days
        // back, to be dropped.
        for (int i = 1; i <= LPApplication.HISTORY_MAX; i++) {
            history.put(day.format(new Date(System.currentTimeMillis() - i * 86400000L)), new JSONArray().put(article("old" + i)));
        }
        app.data.put("history", history);

        app.addToHistory(article("A1"));
        app.addToHistory(document("A1"));
        app.addToHistory(article("A1"));

        history = app.data.getJSONObject("history");
        assertEquals(LPApplication.HISTORY_MAX, history.length());
        assertFalse(history.has(day.format(new Date(System.currentTimeMillis() - LPApplication.HISTORY_MAX * 86400000L))));
        JSONArray today = history.getJSONArray(day.format(new Date()));
        // Three additions with the same ct give two entries: the repeated article counts once and
        // the document separately, and the entry at index 0 must be the document.
        assertEquals(2, today.length());
        assertFalse(today.getJSONObject(0).has("docs"));
    }

    @Test
    public void favouritesKeepArticlesAndDocumentsApartAndOnce() throws Exception {
        app.addToFavorites(article("A1"));
        app.addToFavorites(article("A1"));
        app.addToFavorites(document("A1"));
        app.addToFavorites(document("D2"));

        JSONObject favorites = app.data.getJSONObject("favorites");
        // The repeated article is stored once, while the document with the same ct goes to favDocs
        // beside D2.
        assertEquals(1, favorites.getJSONArray("favArticles").length());
        assertEquals(2, favorites.getJSONArray("favDocs").length());

        // Removing document A1 must leave article A1 a favourite.
        app.removeFromFavorites(document("A1"));
        assertTrue(app.isFavorite(article("A1")));
        assertFalse(app.isFavorite(document("A1")));
        assertTrue(app.isFavorite(document("D2")));
    }
}
