/*
 * Hosts three tabs, each with a home fragment in its own container. showArticle stacks
 * ArticleFragment pages over a home, and closeArticle or the back key removes them. currentTab,
 * kept current by the tab listener, tells shownArticle which container to inspect, and
 * updateTopBar relies on it to show or hide the back and favourite buttons, so it must run after
 * any change of tab or article. A login overlay checks credentials against the stored client list,
 * and onCreate starts syncs and a one-time database download when online.
 */
package com.sellator.docs.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.sellator.docs.DocumentLauncher;
import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.tabs.article.ArticleFragment;
import com.sellator.docs.tabs.favorites.FavoritesFragment;
import com.sellator.docs.tabs.history.HistoryFragment;
import com.sellator.docs.tabs.technic.TechnicFragment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Technothèque: tabs technic, favourites and history under a navbar (back, favourite, info,
 * login), and the login overlay.
 */
public class MainActivity extends FragmentActivity {

    public DocumentLauncher documentLauncher;
    /**
     * Holds the selected tab's tag, which is its label string as given to newTabSpec; it is
     * compared with the *_key strings to find the container.
     */
    public String currentTab;

    protected TabHost tabHost;
    protected FavoritesFragment favoritesFragment;
    protected HistoryFragment historyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LPApplication app = LPApplication.sharedLPApplication;
        app.setCurrentActivity(this);
        documentLauncher = new DocumentLauncher(this);

        if (app.isOnline()) {
            app.syncOthers();
            app.syncArticles();
            // The database is fetched only when articles.sqlite is missing. downloadDatabase
            // writes under another name first, so a failed download leaves it missing and the next
            // online start tries again.
            if (!new File(LPApplication.leFroidDir, "articles.sqlite").exists()) {
                downloadDatabase();
            }
        }

        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();
        addTab(R.string.technic_key, R.id.fragment_technic);
        addTab(R.string.favorites_key, R.id.fragment_favorites);
        addTab(R.string.history_key, R.id.fragment_history);
        // The first tab added becomes the selected one, and the change listener is not set yet, so
        // currentTab is set by hand to match.
        currentTab = getString(R.string.technic_key);

        // Kept in fields so the tab listener can ask them to refresh when their tab is selected.
        favoritesFragment = new FavoritesFragment();
        historyFragment = new HistoryFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_technic, new TechnicFragment())
                .add(R.id.fragment_favorites, favoritesFragment)
                .add(R.id.fragment_history, historyFragment)
                .commit();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Updated first because updateTopBar finds the shown article through currentTab.
                currentTab = tabId;
                if (tabId.equals(getString(R.string.favorites_key))) {
                    refreshFavoritesData();
                } else if (tabId.equals(getString(R.string.history_key)) && historyFragment.getView() != null) {
                    historyFragment.refreshData();
                }
                updateTopBar();
            }
        });

        findViewById(R.id.navbar_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeArticle();
            }
        });
        findViewById(R.id.navbar_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, InfosActivity.class));
            }
        });
        findViewById(R.id.navbar_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View loginLayout = findViewById(R.id.login_layout);
                // The login button toggles the overlay: it hides the overlay when shown, and
                // otherwise opens it with the current login state.
                if (loginLayout.getVisibility() == View.VISIBLE) {
                    loginLayout.setVisibility(View.GONE);
                } else {
                    openLogin(v);
                }
            }
        });
        findViewById(R.id.navbar_favorites_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArticleFragment article = shownArticle();
                if (article != null) {
                    // Flips the favourite state of the shown article, then redraws the bar so the
                    // icon follows. With no article shown the button is hidden and the click does
                    // nothing.
                    if (article.isFavorite()) {
                        LPApplication.sharedLPApplication.removeFromFavorites(article.article);
                    } else {
                        LPApplication.sharedLPApplication.addToFavorites(article.article);
                    }
                    updateTopBar();
                }
            }
        });
        findViewById(R.id.login_connect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
        findViewById(R.id.login_deconnect_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LPApplication.sharedLPApplication.logout();
                showLoginState();
            }
        });
        updateTopBar();
    }

    private void addTab(int labelId, int contentId) {
        String label = getString(labelId);
        // Inflated with no parent, so the indicator takes no layout parameters from the tab
        // widget; the label also serves as the tab's tag.
        View indicator = LayoutInflater.from(this).inflate(R.layout.tabbar_item, null);
        ((TextView) indicator.findViewById(R.id.tabbar_item_text)).setText(label);
        tabHost.addTab(tabHost.newTabSpec(label).setIndicator(indicator).setContent(contentId));
    }

    private int currentContainerId() {
        if (currentTab.equals(getString(R.string.favorites_key))) {
            return R.id.fragment_favorites;
        } else if (currentTab.equals(getString(R.string.history_key))) {
            return R.id.fragment_history;
        }
        // Any tag other than favourites or history, including the initial technic one, maps to the
        // technic container.
        return R.id.fragment_technic;
    }

    /**
     * The article shown in the current tab, or null on the tab's home.
     */
    private ArticleFragment shownArticle() {
        // Articles are added over the home fragment in the same container, and findFragmentById
        // returns the most recently added fragment there, so an open article is found before the
        // home.
        Fragment f = getSupportFragmentManager().findFragmentById(currentContainerId());
        return f instanceof ArticleFragment ? (ArticleFragment) f : null;
    }

    /**
     * Adds rather than replaces, so the tab's home fragment keeps its state underneath. No back
     * stack entry is made, which is why closing goes through closeArticle.
     */
    public void showArticle(int containerId, Bundle args, String articleType) {
        args.putString("article_type", articleType);
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
    }

    /**
     * Removes only the topmost article of the current tab and reports whether there was one, so
     * onBackPressed falls through when the tab is at its home.
     */
    private boolean closeArticle() {
        ArticleFragment article = shownArticle();
        if (article == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(article).commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the login overlay first, then the current tab's article; only when neither
        // is open does the default behaviour finish the activity.
        View loginLayout = findViewById(R.id.login_layout);
        if (loginLayout.getVisibility() == View.VISIBLE) {
            loginLayout.setVisibility(View.GONE);
        } else if (!closeArticle()) {
            super.onBackPressed();
        }
    }

    /**
     * Shows the back and favourite buttons when an article is shown in the current tab.
     */
    public boolean isHome() {
        // Returns true when the current tab shows no article, and refreshes the bar as a side step
        // on each call.
        updateTopBar();
        return shownArticle() == null;
    }

    public void updateTopBar() {
        ArticleFragment article = shownArticle();
        findViewById(R.id.navbar_back_button).setVisibility(article == null ? View.INVISIBLE : View.VISIBLE);
        ImageButton fav = (ImageButton) findViewById(R.id.navbar_favorites_button);
        fav.setVisibility(article == null ? View.GONE : View.VISIBLE);
        if (article != null) {
            // the pairing of the document rows: a favourite shows navbar_icon_fav
            fav.setImageResource(article.isFavorite() ? R.drawable.navbar_icon_fav : R.drawable.navbar_icon_already_fav);
        }
    }

    public void refreshFavoritesData() {
        if (favoritesFragment != null && favoritesFragment.getView() != null) {
            favoritesFragment.refreshData();
        }
    }

    /* LOGIN */

    public void openLogin(View v) {
        findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
        showLoginState();
    }

    private void showLoginState() {
        boolean logged = LPApplication.logged;
        findViewById(R.id.login_is_logged_layout).setVisibility(logged ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_is_not_logged_layout).setVisibility(logged ? View.GONE : View.VISIBLE);
        if (logged) {
            String name = "";
            try {
                // The name shown comes from the login object in the application data; if that is
                // absent, an empty name is shown.
                name = LPApplication.sharedLPApplication.data.getJSONObject("login").getString("nom");
            } catch (JSONException e) {
                Log.d("LP", "MainActivity showLoginState() exception: " + e.toString());
            }
            ((TextView) findViewById(R.id.login_logout_text)).setText(name);
        }
    }

    /**
     * Checks the name and password against the client list that syncOthers stored.
     */
    private void connect() {
        // The name is trimmed but the password is not, so spaces in a password count.
        String name = ((EditText) findViewById(R.id.login_name_et)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.login_password_et)).getText().toString();
        if (name.length() == 0) {
            displayAlert(getString(R.string.alert_username_empty));
            return;
        }
        if (password.length() == 0) {
            displayAlert(getString(R.string.alert_password_empty));
            return;
        }
        JSONObject client = null;
        JSONArray clients = LPApplication.sharedLPApplication.getClients();
        // The loop stops at the first client whose login equals the name ignoring case, e.g. "abc"
        // matches a login "ABC". optString gives an empty string for a missing login, which never
        // equals the non-empty name.
        for (int i = 0; i < clients.length() && client == null; i++) {
            JSONObject c = clients.optJSONObject(i);
            if (c != null && name.equalsIgnoreCase(c.optString("login"))) {
                client = c;
            }
        }
        if (client == null) {
            displayAlert(getString(R.string.alert_username_not_registered));
        } else if (!LPApplication.SHA1(password).equalsIgnoreCase(client.optString("password"))) {
            displayAlert(getString(R.string.error_unknown_password));
        } else {
            // On success the client becomes the login and the user data is saved. The password
            // field is then cleared before the panel switches to the logged-in view.
            LPApplication.sharedLPApplication.login(client);
            LPApplication.sharedLPApplication.saveUsersInfos();
            ((EditText) findViewById(R.id.login_password_et)).setText("");
            showLoginState();
        }
    }

    private void displayAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /* DOCUMENTS */

    public void shareDocument(JSONObject doc) {
        // The recipient list is left empty for the user to fill in. Subject and body come from the
        // document's descrip and nf_doc, and optString supplies an empty string for a missing key.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {});
        i.putExtra(Intent.EXTRA_SUBJECT, doc.optString("descrip"));
        i.putExtra(Intent.EXTRA_TEXT, doc.optString("descrip") + " : " + LPApplication.WEB_LINK
                + "/nf_doc/" + doc.optString("nf_doc"));
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Vous n'avez pas moyen d'envoyer un mail. Installez une application qui puisse le faire SVP.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the catalogue database into leFroidDir/articles.sqlite.
     */
    private void downloadDatabase() {
        class DownloadTask extends AsyncTask<String, Void, Void> {
            @Override
            protected Void doInBackground(String... urls) {
                // Writing to a .part file and renaming only after a complete download means
                // articles.sqlite, the file onCreate checks for, never appears half written.
                File part = new File(LPApplication.leFroidDir, "articles.sqlite.part");
                if (DocumentLauncher.download(urls[0], part)) {
                    part.renameTo(new File(LPApplication.leFroidDir, "articles.sqlite"));
                }
                return null;
            }
        }
        new DownloadTask().execute(LPApplication.WEB_LINK + "/nf_db/articles.sqlite");
    }
}
