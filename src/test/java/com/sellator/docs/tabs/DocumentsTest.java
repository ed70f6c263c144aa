/*
 * Exercises the document features of the technical library screen. It covers downloading, opening
 * and sharing a PDF, a failed download, the refusal when logged out, thumbnails in recycled list
 * rows, and the favourites and history tabs with their sorting, deletion and reopening. start
 * opens the screen through MainActivityTest and can log a client in; openArticle searches a code
 * and opens its single result. Downloads and thumbnails run in the background, so their results
 * are awaited with TestSupport.waitFor or by idling the main looper.
 */
package com.sellator.docs.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.TestSupport;
import com.sellator.docs.activities.MainActivity;
import com.sellator.docs.activities.MainActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private MainActivity main;
    /**
     * The application singleton, read when the test instance is created. Each test uses it for
     * documents, favourites and history.
     */
    private final LPApplication app = LPApplication.sharedLPApplication;

    /**
     * Logs in directly with a client record rather than through the form. Opening a document needs
     * a login, as the refusal after logout shows.
     */
    private void start(boolean logged) throws Exception {
        main = MainActivityTest.openTechnotheque();
        if (logged) {
            LPApplication.sharedLPApplication.login(new JSONObject()
                    .put("ct", "101").put("login", "dupont").put("nom", "Jean Dupont").put("interne", "0"));
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Searches the code in the technic tab and opens the single result. */
    private ListView openArticle(String code) {
        ((EditText) main.findViewById(R.id.search_edit_text1)).setText(code);
        main.findViewById(R.id.search_button1).performClick();
        ListView results = (ListView) main.findViewById(R.id.technic_list);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        idle();
        return (ListView) main.findViewById(R.id.article_list);
    }

    private void clickRowButton(ListView list, int position, int buttonId) {
        list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
    }

    /** Holds a finger on a laid-out row past the long-press delay, then lifts it. */
    private void longPress(ListView list, int position) {
        // Idling first lets the list lay out its rows. getChildAt indexes on-screen children, so
        // the position is offset by the first visible position.
        idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Both events share this down time. The looper is advanced two seconds between them so
        // that the list's long-press delay passes before the finger lifts.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private Intent waitForStartedActivity() throws Exception {
        final Intent[] started = new Intent[1];
        // Each getNextStartedActivity call removes the intent it returns, so the lambda stores the
        // intent in a one-element array the moment it appears, and the method returns it from
        // there.
        TestSupport.waitFor("a started activity", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    private String id(ListAdapter adapter, int position) throws Exception {
        return ((JSONObject) adapter.getItem(position)).getString("ct");
    }

    /**
     * Gives null when the row's image view has no drawable.
     */
    private static Bitmap thumbnail(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.artcell_iv_image)).getDrawable();
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * A row recycled for an article without photo while its former article's thumbnail loads
     * does not get that thumbnail: thumbnails load one after the other, so once a later one has
     * arrived the former one has too.
     */
    private void assertRecycledRowGetsNoFormerThumbnail(ListView list, int withPhoto, int withoutPhoto) throws Exception {
        // A row is first built for the article with a photo, which starts its thumbnail load. The
        // same view is then reused for the article without a photo. A fresh row for the photo
        // article starts a later load, and once that row has its bitmap, the recycled row must
        // still show none.
        idle();
        ListAdapter adapter = list.getAdapter();
        View recycled = adapter.getView(withPhoto, null, list);
        adapter.getView(withoutPhoto, recycled, list);
        View later = adapter.getView(withPhoto, null, list);
        TestSupport.waitFor("the later thumbnail", () -> thumbnail(later) != null);
        assertNull(thumbnail(recycled));
    }

    @Test
    public void documentIsDownloadedOnceOpenedAsPdfSharedAndRefusedLoggedOut() throws Exception {
        start(true);
        ListView docs = openArticle("10452");

        // Row 0 is the first section header, so row 1 is its document D1.
        docs.performItemClick(null, 1, 0);
        Intent view = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        // The viewed file is the local path the app gives for D1. It must start with the PDF
        // signature; ISO-8859-1 maps each byte to one character, so the prefix is compared byte
        // for byte.
        assertEquals(new File(app.getDocumentById("D1")), pdf);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertTrue(app.existsDocument("D1"));
        // Today's history now lists the document first, then the article opened just before it.
        JSONArray today = app.data.getJSONObject("history").getJSONArray(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
        assertEquals("D1", today.getJSONObject(0).getString("ct"));
        assertEquals("A1", today.getJSONObject(1).getString("ct"));

        // the second open uses the local file at once; with no PDF viewer the toast says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        docs.performItemClick(null, 1, 0);
        assertEquals(main.getString(R.string.toast_no_app), ShadowToast.getTextOfLatestToast());
        // Activity checking is switched off again, so later starts are recorded rather than
        // checked for a matching activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        clickRowButton(docs, 1, R.id.doc_but_mail);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing by mail wraps the send intent in a chooser, and the inner intent is carried in
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Fiche technique TES2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://docs.example/nf_doc/tes2_technique.pdf"));

        // a document the server does not have: nothing is kept, a toast says so
        main.documentLauncher.loadDoc(new JSONObject().put("ct", "X9").put("nf_doc", "absent.pdf"));
        // The failed download is reported with the internet-unavailable toast, and neither a
        // record nor a file is kept for X9.
        TestSupport.waitFor("the download failure toast",
                () -> main.getString(R.string.error_internet_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!app.existsDocument("X9") && !new File(app.getDocumentById("X9")).exists());

        app.logout();
        // Row 3 holds the second document. Logged out, the tap starts nothing and raises the
        // not-logged alert.
        docs.performItemClick(null, 3, 0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.alert_not_logged),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void thumbnailsGoOnlyToRowsThatStillShowTheirArticle() throws Exception {
        start(false);
        ((EditText) main.findViewById(R.id.search_edit_text1)).setText("20");
        // The code 20 gives A3, which has a photo, and then A4, which has none; the helper relies
        // on that order.
        main.findViewById(R.id.search_button1).performClick();
        ListView results = (ListView) main.findViewById(R.id.technic_list);
        assertEquals("A3", id(results.getAdapter(), 0));
        assertEquals("A4", id(results.getAdapter(), 1));
        assertRecycledRowGetsNoFormerThumbnail(results, 0, 1);

        // Both articles go into favourites and into history, so both of those tabs list them.
        for (int i = 0; i < 2; i++) {
            app.addToFavorites((JSONObject) results.getAdapter().getItem(i));
            app.addToHistory((JSONObject) results.getAdapter().getItem(i));
        }
        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        tabs.setCurrentTab(1);
        assertRecycledRowGetsNoFormerThumbnail((ListView) main.findViewById(R.id.favorites_articles_list), 0, 1);
        tabs.setCurrentTab(2);
        // the day's section, then A4, then A3
        assertRecycledRowGetsNoFormerThumbnail((ListView) main.findViewById(R.id.history_list), 2, 1);
    }

    @Test
    public void favouritesAreSortedReopenedAndDeletedAndHistoryListsDaysNewestFirst() throws Exception {
        start(true);
        // A day three days back, at 86400000 ms per day. History is replaced by a single document
        // entry under that day, which gives the history tab an older section.
        String oldDay = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        app.data.put("history", new JSONObject().put(oldDay, new JSONArray().put(new JSONObject()
                .put("ct", "D8").put("nf_doc", "refco_catalogue.pdf").put("descrip", "Catalogue outillage Refco")
                .put("art_name", "Refco").put("doctype_code", "COM"))));

        // For each article, the favourite button turns on document favouring, row 1's favourite
        // button marks the first document, and back returns to the results: D5 for 20311, then D1
        // for 10452.
        ListView docs = openArticle("20311");
        main.findViewById(R.id.navbar_favorites_button).performClick();
        clickRowButton(docs, 1, R.id.doc_but_fav_layout);
        main.findViewById(R.id.navbar_back_button).performClick();
        idle();
        docs = openArticle("10452");
        main.findViewById(R.id.navbar_favorites_button).performClick();
        clickRowButton(docs, 1, R.id.doc_but_fav_layout);
        main.findViewById(R.id.navbar_back_button).performClick();
        idle();

        TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
        tabs.setCurrentTab(1);
        ListAdapter articles = ((ListView) main.findViewById(R.id.favorites_articles_list)).getAdapter();
        assertEquals(2, articles.getCount());
        // Each filter is clicked twice: the first click sorts ascending and the second descending.
        // With two items, the ascending first becomes the second.
        int[] filters = { R.id.fav_filter_libelle, R.id.fav_filter_marque, R.id.fav_filter_code, R.id.fav_filter_catalogue };
        String[] firstAscending = { "A3", "A1", "A1", "A1" };
        for (int i = 0; i < filters.length; i++) {
            main.findViewById(filters[i]).performClick();
            assertEquals(firstAscending[i], id(articles, 0));
            main.findViewById(filters[i]).performClick();
            assertEquals(firstAscending[i], id(articles, 1));
        }

        // Document mode lists both marked documents, and opening D5 starts a viewer on its local
        // file.
        main.findViewById(R.id.fav_mode_documents_btn).performClick();
        ListView favDocs = (ListView) main.findViewById(R.id.favorites_doc_list);
        assertEquals(2, favDocs.getAdapter().getCount());
        assertEquals("D1", id(favDocs.getAdapter(), 0));
        assertEquals("D5", id(favDocs.getAdapter(), 1));
        favDocs.performItemClick(null, 1, 0);
        assertTrue(waitForStartedActivity().getData().getPath().endsWith("/D5.pdf"));

        main.findViewById(R.id.fav_mode_articles_btn).performClick();
        ListView favArticles = (ListView) main.findViewById(R.id.favorites_articles_list);
        // the refresh keeps the descending order chosen last
        assertEquals("A1", id(favArticles.getAdapter(), 1));
        // The current top article is kept so the test can check that it is the one deleted.
        String deleted = id(favArticles.getAdapter(), 0);
        longPress(favArticles, 0);
        // The long press must not open the article, so no article list is shown.
        assertNull(main.findViewById(R.id.article_list));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_delete_article_favorite), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, favArticles.getAdapter().getCount());
        assertTrue(!deleted.equals(id(favArticles.getAdapter(), 0)));
        favArticles.performItemClick(favArticles.getAdapter().getView(0, null, favArticles), 0, 0);
        idle();
        assertNotNull(main.findViewById(R.id.article_list));

        tabs.setCurrentTab(2);
        ListView history = (ListView) main.findViewById(R.id.history_list);
        ListAdapter days = history.getAdapter();
        JSONObject first = (JSONObject) days.getItem(0);
        // History sections run newest first: today at the top, and the old day last, with its
        // document as the final row.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()), first.getString("section"));
        assertEquals(oldDay, ((JSONObject) days.getItem(days.getCount() - 2)).getString("section"));
        assertEquals("D8", id(days, days.getCount() - 1));
        history.performItemClick(null, days.getCount() - 1, 0);
        assertTrue(waitForStartedActivity().getData().getPath().endsWith("/D8.pdf"));
        // Scans from row 1 to the first article row, which is the row that carries docs.
        int article = 1;
        while (!((JSONObject) days.getItem(article)).has("docs")) {
            article++;
        }
        history.performItemClick(history.getAdapter().getView(article, null, history), article, 0);
        idle();
        // Opening that article from history shows its title inside the history fragment.
        assertEquals(((JSONObject) days.getItem(article)).getString("nm"),
                ((TextView) main.findViewById(R.id.fragment_history).findViewById(R.id.artcell_tv_title)).getText().toString());
    }
}
