/*
 * Keeps app-wide state for the document viewer and runs its background network calls. A JSON cache
 * (LPCache) is read from SharedPreferences at start-up. Its "data" member holds login, saved
 * documents, dated history, favourites and sync dates. Methods that change data put it back into
 * LPCache and then call saveToLocal. Article lookups read a SQLite file that getArticles opens
 * into db, which getDocsForArticle then queries. Each network method starts an AsyncTask that
 * posts JSON, usually with a nonce and hash, to the API, or fetches JSON into files under
 * leFroidDir.
 */
package com.sellator.docs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sellator.docs.activities.fluideBSD.FluideBDSActivity;
import com.sellator.docs.model.AsyncResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LPApplication extends Application {

	public static final int SEARCH_CODE = 1, SEARCH_LIBELLE = 2;

	public static final String AD_LINK = "";

	public static final String WEB_LINK = "http://docs.example";

	public static final String INFOS_URL = "http://docs.example/pdf/technoteque_avis_legal.pdf";

	public static final String API_LINK = "/api/api.php";
	public static final String LPClient = WEB_LINK + API_LINK + "/";
	public static final String API_KEY = "";

	/**
	 * Maximum number of day keys kept in the history object; addToHistory drops the oldest day
	 * once this count is exceeded.
	 */
	public static final int HISTORY_MAX = 7;

	/**
	 * BaseURL is the base for the GET downloads in loadConverterJson and loadFluidesJson, each of
	 * which appends its own action query parameter.
	 */
	private static final String TAG = "LPApplication",
			BaseURL = "http://docs.example/admin/index.php";

	/**
	 * Assigned in onCreate, so static callers can reach the running Application instance after
	 * start-up.
	 */
	public static LPApplication sharedLPApplication;

	public JSONObject fluidesIndex;

	/**
	 * Root object saved as one string under key "LRCache" in the "APPCache" preferences; its
	 * "data" member mirrors the data field below.
	 */
	public JSONObject LPCache;
	public JSONObject imageCache;

	/**
	 * Working object whose keys used here are "login", "logInfo", "docs", "history", "favorites",
	 * "others_last_sync" and "articles_last_sync".
	 */
	public JSONObject data;

	/**
	 * True only while data holds a "login" entry; track, addNewBSD and getAllBSDS return at once
	 * when it is false.
	 */
	public static boolean logged;

	/**
	 * Stays null until getArticles opens the database; getDocsForArticle reads it directly.
	 */
	public SQLiteDatabase db = null;

	/**
	 * addNewBSD's result handler casts this to FluideBDSActivity, so it must hold that kind of
	 * activity when a BSD post finishes.
	 */
	public static Activity currentActivity;

	/**
	 * "TechDocs" folder under getStorage(); articles.sqlite, document PDFs and the downloaded JSON
	 * files are all resolved against it.
	 */
	public static File leFroidDir;

	/**
	 * getAllBSDS hands a non-empty result to this callback, so a caller assigns it before that
	 * request completes.
	 */
	public AsyncResponse allBSDS;

	/**
	 * getRefrigerants replaces this with an empty-bodied callback each time it receives a
	 * non-empty array.
	 */
	public AsyncResponse allRefrigerants;

	@Override
	public void onCreate() {
		super.onCreate();
        // Set first so that static callers can reach the instance while the rest of start-up runs.
        sharedLPApplication = this;
		// Loads the cache before anything reads data or logged.
		this.getDataFromStorage();
		fluidesIndex = new JSONObject();
		System.out.println(this.getStorage() + " Le storage");
		// The folder is created before the downloads start because their completion handlers write
		// files into it; mkdirs simply returns false when it already exists.
		leFroidDir = new File(this.getStorage() + "/TechDocs/");
		leFroidDir.mkdirs();
		// The three downloads run only when a network is up or connecting at launch; otherwise
		// files from an earlier run stay as they were.
		if (isOnline()) {
			getRefrigerants();
			loadConverterJson();
			loadFluidesJson();

		}
	}

	public static Bitmap articleImageTechnic, articleImageHistory,
			articleImageFavorites;

	/**
	 * Rebuilds LPCache, data and logged from the stored string. With no stored string, both
	 * objects start empty and logged is false. If parsing throws, the catch only logs, so the
	 * fields keep their previous values, which are null on the first call.
	 */
	public void getDataFromStorage() {
		SharedPreferences sharedPreferences = getSharedPreferences("APPCache",
				Context.MODE_PRIVATE);
		try {
			String json = sharedPreferences.getString("LRCache", null);
			if (!TextUtils.isEmpty(json)) {
				Log.d("", "LRApplication -getDataFromStorage: " + json);
				LPCache = new JSONObject(json);
				// A cache without a "data" member gets a fresh data object that is not yet inside
				// LPCache; the next save puts it there.
				if (LPCache.has("data"))
					data = LPCache.getJSONObject("data");
				else
					data = new JSONObject();

				logged = true;

				// logged ends true only when a "login" key is present.
				if (!data.has("login") || data.get("login") == null)
					logged = false;
			} else {
				LPCache = new JSONObject();
				data = new JSONObject();
				logged = false;
			}
		} catch (Exception e) {
			Log.d("", "LRApplication -getDataFromStorage Exception: " + e.toString());
		}
	}

	public void setCurrentActivity(Activity ca) {
		currentActivity = ca;
	}

	/**
	 * Defaults to external and returns false only when logged and the stored login's "interne"
	 * field is exactly "1". For example, "1" gives false, while "0" or a missing field (through
	 * the JSONException) gives true.
	 */
	public boolean isExtern() {
		boolean extern = true;
		if (logged)
			try {
				// récupération du champ interne contenu dans le login
				JSONObject client = data.getJSONObject("login");
				Log.d("", "INTERNE: " + client.getString("interne"));
				if (!client.getString("interne").equals("1"))
					extern = true;
				else
					extern = false;
			} catch (JSONException e) {
				Log.d("",
						TAG + " isExtern() exception: " + e.toString());
			}
		return extern;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being set up counts as online.
		if ((netInfo != null) && (netInfo.isConnectedOrConnecting())) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the client object under "login", persists the cache and sets logged before calling
	 * track. The order matters because track ignores calls while logged is false. If the put
	 * throws, logged is not set and the track call is dropped unless already logged.
	 */
	public void login(JSONObject client) {
		try {
			data.put("login", client);

			LPCache.put("data", data);
			saveToLocal();
			logged = true;
			System.out.println("LOGGED INFO " + this.data.toString());
		} catch (JSONException e) {
			Log.d("", TAG + " login(): " + e.toString());
		}
		track("connexion_android", null);
	}

	public void logout() {
		try {
			// On Android's org.json, putting null removes the key, so both "login" and "logInfo"
			// disappear from the saved cache.
			data.put("login", null);
			data.put("logInfo", null);
			LPCache.put("data", data);
			saveToLocal();
			logged = false;
		} catch (JSONException e) {
			Log.d("", TAG + " logout(): " + e.toString());
		}
	}

	/**
	 * Serialises the whole LPCache on each call; apply queues the write to disk without blocking
	 * the caller.
	 */
	public void saveToLocal() {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"APPCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString("LRCache", LPCache.toString());
		ed.apply();
	}

	/**
	 * Encrypts the JSON text of the client list with DES under a key built from a fixed string and
	 * stores it Base64-encoded under "clients". If any crypto step throws, nothing is put and the
	 * editor applies no change.
	 */
	public void saveClients(JSONArray clients) {
		SharedPreferences sharedPreferences = getSharedPreferences("Clients",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		try {
			DESKeySpec keySpec = new DESKeySpec("TechDocs".getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			ed.putString("clients", Base64.encodeToString(
					cipher.doFinal(clients.toString().getBytes()),
					Base64.DEFAULT));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		ed.apply();
	}

	/**
	 * Reverses saveClients: it Base64-decodes and decrypts with the same key, then parses the
	 * text. Any failure leaves cli as "", and parsing "" throws a JSONException that is swallowed.
	 * An empty array is returned in that case.
	 */
	public JSONArray getClients() {
		SharedPreferences sharedPreferences = getSharedPreferences("Clients",
				Context.MODE_PRIVATE);
		String cli = "";
		try {
			DESKeySpec keySpec = new DESKeySpec("TechDocs".getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			cli = new String(cipher.doFinal(Base64.decode(
					sharedPreferences.getString("clients", ""),
					Base64.DEFAULT)), "UTF-8");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		JSONArray clients = new JSONArray();
		try {
			clients = new JSONArray(cli);
		} catch (JSONException e) {
		}
		return clients;
	}

	public SQLiteDatabase getArticles() {
		try {
			// The two flags occupy separate bits, so adding them gives the same value as OR-ing
			// them.
			this.db = SQLiteDatabase.openDatabase(LPApplication.leFroidDir + "/articles.sqlite", null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
							+ SQLiteDatabase.OPEN_READONLY);
		} catch (Exception ex) {
			Log.d("Articles Error", "Bad Database");
			ex.printStackTrace();
		}
		return this.db;
	}

	/**
	 * Moves the cursor to pos and copies the article columns into a new object. The brand columns
	 * are nested under "marq_content" and the linked documents go under "docs", using this row's
	 * ct. db must already be open. The "docs" key is what addToHistory, addToFavorites and
	 * isFavorite use to tell an article from a lone document.
	 */
	public JSONObject getJSONFromCursorPosition(Cursor c, int pos) {
		JSONObject newObject = new JSONObject();

		c.moveToPosition(pos);

		try {
			newObject.put("ct", c.getString(c.getColumnIndex("ct")));
			newObject.put("cd", c.getString(c.getColumnIndex("cd")));

			newObject.put("nf_photo",
					c.getString(c.getColumnIndex("nf_photo")));

			newObject.put("nm", c.getString(c.getColumnIndex("nm")));
			newObject.put("nm_rech",
					c.getString(c.getColumnIndex("nm_rech")));

			newObject.put("pg", c.getString(c.getColumnIndex("pg")));
			newObject.put("sect", c.getString(c.getColumnIndex("sect")));

			JSONObject marqContent = new JSONObject();
			marqContent.put("nm",
					c.getString(c.getColumnIndex("marq_nm")));
			marqContent.put("nm_rech",
					c.getString(c.getColumnIndex("marq_nm_rech")));

			newObject.put("marq_content", marqContent);

			newObject.put(
					"docs",
					getDocsForArticle(c.getString(c.getColumnIndex("ct"))));

		} catch (JSONException e) {
			Log.d("",
					TAG + " getJSONFromCursorPosition() exception :"
							+ e.toString());
		}
		return newObject;
	}

	public JSONArray getDocsForArticle(String articleID) {
		JSONArray docs = new JSONArray();
		try {
			// The subquery maps the article through articlesdocs to document ids. An article with
			// no links yields an empty array.
			Cursor c = this.db
					.rawQuery(
							"SELECT * FROM docs WHERE ct IN (SELECT doc_ct FROM articlesdocs WHERE article_ct = ?)",
							new String[] { articleID });
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// A failure on one row is logged and skips only that row; later rows are
						// still read.
						try {
							JSONObject doc = new JSONObject();
							doc.put("ct", c.getString(c.getColumnIndex("ct")));
							doc.put("descrip",
									c.getString(c.getColumnIndex("descrip")));
							doc.put("doc_size",
									c.getString(c.getColumnIndex("doc_size")));
							doc.put("doctype_code",
									c.getString(c.getColumnIndex("doctype_code")));
							doc.put("doctype_content",
									c.getString(c.getColumnIndex("doctype_content")));
							doc.put("dt_creat",
									c.getString(c.getColumnIndex("dt_creat")));
							doc.put("dt_modif",
									c.getString(c.getColumnIndex("dt_modif")));
							doc.put("nf_doc", c.getString(c.getColumnIndex("nf_doc")));
							docs.put(doc);
						} catch (Exception e) {
							Log.d("",
									TAG + " getDocsForArticle() exception: "
											+ e.toString());
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return docs;
	}

	/* FUNCTIONS FOR DOCUMENTS MANAGEMENT */

	public boolean existsDocument(String docId) {
		boolean exists = false;
		try {
			if (!this.data.has("docs"))
				exists = false;
			else {
				JSONObject docs = this.data.getJSONObject("docs");
				exists = docs.has(docId);
			}
		} catch (JSONException e) {
			Log.d("", TAG + " existsDocument() exception: " + e.toString());
		}
		return exists;
	}

	/**
	 * The first save of a given ct wins. A later call with the same ct leaves the stored metadata
	 * unchanged and writes nothing. A document without "ct" throws inside the try and is only
	 * logged.
	 */
	public void saveDocument(JSONObject document) {
		try {
			String docId = document.getString("ct");

			if (!this.existsDocument(docId)) {
				JSONObject docs;
				if (this.data.has("docs"))
					docs = data.getJSONObject("docs");
				else
					docs = new JSONObject();

				docs.put(docId, document);
				this.data.put("docs", docs);

				LPCache.put("data", data);
				saveToLocal();
			}
		} catch (Exception e) {
			Log.d("", TAG + " saveDocument() exception: " + e.toString());
		}
	}

	/**
	 * Builds the path only and does not check that the file exists; docId "42" gives leFroidDir +
	 * "/42.pdf".
	 */
	public String getDocumentById(String docId) {
		return LPApplication.leFroidDir + "/" + docId + ".pdf";
	}

	/* FUNCTIONS FOR HISTORY */

	public void addToHistory(JSONObject item) {
		try {
			JSONObject history = new JSONObject();

			if (this.data.has("history"))
				history = this.data.getJSONObject("history");

			Date today = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy",
					Locale.getDefault());
			String dateString = formatter.format(today);
			JSONArray todayItems = new JSONArray();

			if (history.has(dateString))
				todayItems = history.getJSONArray(dateString);

			// Checking if item is already present in the array
			boolean contains = false;
			for (int i = 0; i < todayItems.length(); i++) {
				if (item.has("docs")) {
					if (todayItems.getJSONObject(i).has("docs")) {
						if (todayItems.getJSONObject(i).getString("ct")
								.equals(item.getString("ct")))
							contains = true;
					}
				} else {
					if (!item.has("docs")) {
						if (!todayItems.getJSONObject(i).has("docs")) {
							if (todayItems.getJSONObject(i).getString("ct")
									.equals(item.getString("ct")))
								contains = true;
						}
					}

				}

			}

			JSONArray ja = new JSONArray();
			// A new item is placed first and the old ones copied after it. An item already present
			// keeps its old position instead of moving to the front.
			if (!contains) {
				ja.put(item);
				for (int i = 0; i < todayItems.length(); i++)
					ja.put(todayItems.get(i));
				Log.d("", TAG + " addToHistory() added one item: "
						+ item.toString());
			}
			history.put(dateString, contains ? todayItems : ja);

			// checking if more than HISTORY_MAX days are stored. If so,
			// removing the oldest one
			if (history.length() > HISTORY_MAX) {
				// Starting from the current instant works because every stored key parses to
				// midnight, which is no later than now. Keys that fail to parse are logged and
				// skipped.
				Date oldestDate = today;
				for (Iterator<String> iter = history.keys(); iter.hasNext();) {
					String key = iter.next();
					try {
						Date d = formatter.parse(key);
						if (d.compareTo(oldestDate) < 0)
							oldestDate = d;
					} catch (ParseException e) {
						Log.d("", TAG
								+ " addToHistory() compare() exception: "
								+ e.toString());
					}
				}

				history.remove(formatter.format(oldestDate));
			}

			this.data.put("history", history);
			LPCache.put("data", data);
			saveToLocal();

		} catch (JSONException e) {
			Log.d("", TAG + " addToHistory() exception: " + e.toString());
		}
	}

	/* FUNCTIONS FOR FAVORITES */

	public void addToFavorites(JSONObject item) {
		try {
			JSONObject favorites = new JSONObject();

			if (this.data.has("favorites"))
				favorites = this.data.getJSONObject("favorites");

			if (item.has("docs")) {
				JSONArray favArticles = new JSONArray();
				if (favorites.has("favArticles"))
					favArticles = favorites.getJSONArray("favArticles");

				// Checking if item is already present in the array
				boolean contains = false;
				for (int i = 0; i < favArticles.length(); i++) {
					if ((favArticles.getJSONObject(i)).getString("ct").equals(
							item.getString("ct")))
						contains = true;
				}
				if (!contains) {
					favArticles.put(item);
					Log.d("", TAG + " addToFavorites() added one item: "
							+ item.toString());
				}

				favorites.put("favArticles", favArticles);
			} else {
				JSONArray favDocs = new JSONArray();
				if (favorites.has("favDocs"))
					favDocs = favorites.getJSONArray("favDocs");

				// Checking if item is already present in the array
				boolean contains = false;
				for (int i = 0; i < favDocs.length(); i++) {
					if ((favDocs.getJSONObject(i)).getString("ct").equals(
							item.getString("ct")))
						contains = true;
				}
				if (!contains) {
					favDocs.put(item);
					Log.d("", TAG + " addToFavorites() added one item: "
							+ item.toString());
				}

				favorites.put("favDocs", favDocs);
			}

			data.put("favorites", favorites);
			LPCache.put("data", data);
			saveToLocal();

		} catch (JSONException e) {
			Log.d("", TAG + " addToFavorites() exception: " + e.toString());
		}
	}

	/**
	 * Needs favorites and the matching array to exist; otherwise getJSONObject or getJSONArray
	 * throws and nothing changes. The loop records the last index with a matching ct. The array is
	 * then rebuilt without that index. Nothing is saved when no entry matches.
	 */
	public void removeFromFavorites(JSONObject item) {
		try {
			JSONObject favorites = data.getJSONObject("favorites");

			if (item.has("docs")) {
				JSONArray favArticles = favorites.getJSONArray("favArticles");

				int position = -1;

				for (int i = 0; i < favArticles.length(); i++)
					if (favArticles.getJSONObject(i).getString("ct")
							.equals(item.getString("ct")))
						position = i;

				if (position != -1) {
					JSONArray newFavArticles = new JSONArray();

					for (int i = 0; i < favArticles.length(); i++) {
						if (i != position)
							newFavArticles.put(favArticles.get(i));
					}

					favorites.put("favArticles", newFavArticles);

					data.put("favorites", favorites);
					LPCache.put("data", data);
					saveToLocal();
				}
			} else {

				JSONArray favDocs = favorites.getJSONArray("favDocs");

				int position = -1;

				for (int i = 0; i < favDocs.length(); i++)
					if (favDocs.getJSONObject(i).getString("ct")
							.equals(item.getString("ct")))
						position = i;

				if (position != -1) {
					JSONArray newFavDocs = new JSONArray();

					for (int i = 0; i < favDocs.length(); i++) {
						if (i != position)
							newFavDocs.put(favDocs.get(i));
					}

					favorites.put("favDocs", newFavDocs);

					data.put("favorites", favorites);
					LPCache.put("data", data);
					saveToLocal();
				}
			}

		} catch (JSONException e) {
			Log.d("", TAG + " removeFromFavorites() exception: " + e.toString());
		}
	}

	/**
	 * Returns false when there are no favourites, the item is null, the relevant array is missing,
	 * or a JSON error occurs. Otherwise it reports whether any entry in the array has the item's
	 * ct.
	 */
	public boolean isFavorite(JSONObject item) {
		try {
			if (!this.data.has("favorites"))
				return false;

			JSONObject favorites = data.getJSONObject("favorites");
			if (item != null) {
				if (item.has("docs")) {
					if (favorites.has("favArticles")) {
						JSONArray favArticles = favorites
								.getJSONArray("favArticles");
						boolean contains = false;
						for (int i = 0; i < favArticles.length(); i++) {
							if (favArticles.getJSONObject(i).getString("ct")
									.equals(item.getString("ct")))
								contains = true;
						}
						return contains;
					}
				} else {
					if (favorites.has("favDocs")) {
						JSONArray docs = favorites.getJSONArray("favDocs");
						boolean contains = false;
						for (int i = 0; i < docs.length(); i++) {
							if (docs.getJSONObject(i).getString("ct")
									.equals(item.getString("ct")))
								contains = true;
						}
						return contains;
					}
				}
			} else {
				Log.d("", "isFavorite CHECKITEM is NULL: ");
			}
		} catch (JSONException e) {
			Log.d("", TAG + " isFavorite() exception: " + e.toString());
		}
		return false;
	}

	// **************************************************************************
	// *****************************TRACKING*************************************
	// **************************************************************************

	public void track(String action, String value) {
		// If the client is not logged, we ignore this request
		if (!logged) {
			return;
		}

		// Posts one usage event on a background thread; onPostExecute only reads the "result"
		// field to log a failure when it is missing.
		class trackTask extends AsyncTask<String, Void, JSONObject> {
			@SuppressWarnings("deprecation")
			protected JSONObject doInBackground(String... urls) {
				JSONObject jo = new JSONObject();
				try {
					Log.d("", TAG + " track() Posting at: " + urls[0]);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urls[0]);

					// creating auth
					Date date = new Date();
					// The nonce is the SHA-1 of the current Unix time in whole seconds. For
					// example, getTime() of 123456789 ms becomes "123456" before hashing.
					String nonce = SHA1(date.getTime() / 1000 + "");
					String keyNonce = API_KEY + nonce;
					// auth = upper(SHA1(upper(SHA1(API_KEY + nonce)) + API_KEY + nonce + nonce)),
					// and the nonce is sent next to it.
					String auth = SHA1(SHA1(keyNonce).toUpperCase() + keyNonce
							+ nonce).toUpperCase();

					JSONObject authData = new JSONObject();

					authData.put("nonce", nonce);
					authData.put("auth", auth);
					// Throws when nobody is logged in; the catch then returns an empty object.
					authData.put("client", LPApplication.this.data.getJSONObject(
							"login").getString("ct"));
					authData.put("action", action);
					// Putting a null value removes the key, so login's call with a null value
					// sends no "value" field.
					authData.put("value", value);

					Log.d("", TAG + " track() Posting what: "
							+ authData.toString());

					StringEntity entity = new StringEntity(authData.toString(),
							HTTP.UTF_8);

					httpPost.setEntity(entity);

					String result = "";

					HttpResponse response = httpClient.execute(httpPost);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					String line = null;
					while ((line = br.readLine()) != null) {
						result += line;
					}

					Log.d("", TAG + " track() POST Result: " + result);

					jo = new JSONObject(result);
				} catch (Exception e) {
					Log.d("", TAG + " track()  error: " + e.toString());
					// Any failure, including a network error or a reply that is not JSON, yields
					// the empty object, whose missing "result" makes onPostExecute log an error.
					return jo;
				}
				return jo;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					Log.d("", TAG + " track() Success: " + result.toString());
					// the result is only read, nothing is done with it
					result.getString("result");
				} catch (JSONException e) {
					Log.d("", TAG + " track() error: " + e.toString());
				}
			}
		}

		new trackTask().execute(LPClient + "stats/track");

	}

	// **************************************************************************
	// **********************INFO***UTILISATEURS*********************************
	// **************************************************************************

	public void saveUsersInfos() {

		// Unlike track, no logged check is made, but the lookup of login.ct throws when nobody is
		// logged in, so the request is not sent.
		class saveUsersInfosTask extends AsyncTask<String, Void, JSONObject> {
			@SuppressWarnings("deprecation")
			protected JSONObject doInBackground(String... urls) {
				JSONObject jo = new JSONObject();
				try {
					Log.d("", TAG + " track() Posting at: " + urls[0]);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urls[0]);

					// creating auth
					Date date = new Date();
					String nonce = SHA1(date.getTime() / 1000 + "");
					String keyNonce = API_KEY + nonce;
					String auth = SHA1(SHA1(keyNonce).toUpperCase() + keyNonce
							+ nonce).toUpperCase();

					JSONObject authData = new JSONObject();
					authData.put("nonce", nonce);
					authData.put("auth", auth);
					authData.put("client", LPApplication.this.data.getJSONObject(
							"login").getString("ct"));

					Log.d("", TAG + " track() Posting what: "
							+ authData.toString());

					StringEntity entity = new StringEntity(authData.toString(),
							HTTP.UTF_8);

					httpPost.setEntity(entity);

					String result = "";

					HttpResponse response = httpClient.execute(httpPost);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					String line = null;
					while ((line = br.readLine()) != null) {
						result += line;
					}

					Log.d("", TAG + " track() POST Result: " + result);

					jo = new JSONObject(result);
					// The reply is stored under "logInfo" and persisted from inside
					// doInBackground, so this change is made on the background thread.
					LPApplication.this.data.put("logInfo", jo);

					LPApplication.this.LPCache.put("data", LPApplication.this.data);
					saveToLocal();
				} catch (Exception e) {
					Log.d("", TAG + " track()  error: " + e.toString());
					return jo;
				}
				return jo;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				Log.d("", TAG + " track() Success: " + result.toString());
			}
		}

		new saveUsersInfosTask().execute(LPClient + "user/infos");

	}

	/**
	 * Posts a new BSD record and shows the outcome in the current FluideBDSActivity. The body
	 * starts with nonce and auth, and then every key of dataToSend is copied in. A key in
	 * dataToSend with the same name overwrites the auth value. No client id is added here.
	 */
	public void addNewBSD(final JSONObject dataToSend) {
		// If the client is not logged, we ignore this request
		if (!logged)
			return;

		class addNewBSDTask extends AsyncTask<String, Void, JSONObject> {
			@SuppressWarnings("deprecation")
			protected JSONObject doInBackground(String... urls) {
				JSONObject jo = new JSONObject();
				try {
					Log.d("", TAG + " track() Posting at: " + urls[0]);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urls[0]);

					// creating auth
					Date date = new Date();
					String nonce = SHA1((date.getTime() / 1000) + "");
					String keyNonce = API_KEY + nonce;
					String auth = SHA1(SHA1(keyNonce).toUpperCase() + keyNonce
							+ nonce).toUpperCase();

					JSONObject authData = new JSONObject();
					JSONObject dataToPost = new JSONObject();
					authData.put("nonce", nonce);
					authData.put("auth", auth);

					// merging data to send and auth data in order to post all
					// in the same JSON object
					Iterator<String> authKeys = authData.keys();
					Iterator<String> sendKeys = dataToSend.keys();

					String tmp_key;
					while (authKeys.hasNext()) {
						tmp_key = authKeys.next();
						dataToPost.put(tmp_key, authData.get(tmp_key));
					}
					while (sendKeys.hasNext()) {
						tmp_key = sendKeys.next();
						dataToPost.put(tmp_key, dataToSend.get(tmp_key));
					}

					Log.d("", TAG + " track() Posting what: "
							+ dataToPost.toString());

					StringEntity entity = new StringEntity(
							dataToPost.toString(), HTTP.UTF_8);

					httpPost.setEntity(entity);

					String result = "";

					HttpResponse response = httpClient.execute(httpPost);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					String line = null;
					while ((line = br.readLine()) != null) {
						result += line;
					}
					
					// The reply body is read but then replaced: status 200 gives result "", and
					// any other status gives "error".
					if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						result = "";
					else
						result = "error";

					Log.d("", TAG + " addNewBSD1() POST Result: " + result);

					jo = new JSONObject();
					jo.put("result", result);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("", TAG + " addNewBSD2()  error: " + e.toString());
					// On an exception the object has no "result", so getString throws in
					// onPostExecute and the error alert is shown.
					return jo;
				}
				return jo;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					Log.d("", TAG + " addNewBSD3() Success: " + result.toString());
					Log.d("result ok", result.getString("result"));
					if (result.getString("result").equals(""))
						((FluideBDSActivity) currentActivity).displayAlert(
								"Succès", "Le BSD a été créé avec succès");
					else
						((FluideBDSActivity) currentActivity).displayAlert(
								"Erreur",
								"Le BSD n'a pas pu être créé, veuillez vérifier votre connexion internet");

				} catch (JSONException e) {
					Log.d("", TAG + " addNewBSD4() error: " + e.toString());
					((FluideBDSActivity) currentActivity).displayAlert("Erreur",
							"Le BSD n'a pas pu être créé, veuillez vérifier votre connexion internet");
				}
			}
		}

		new addNewBSDTask().execute(LPClient + "bsds/new");

	}

	/**
	 * Fetches the refrigerant list with an empty POST and no auth. A failed request or parse
	 * yields an empty array.
	 */
	public void getRefrigerants() {
		class getRefrigerantsTask extends AsyncTask<String, Void, JSONArray> {
			@SuppressWarnings("deprecation")
			protected JSONArray doInBackground(String... urls) {
				JSONArray ja = new JSONArray();
				try {
					Log.d("", TAG + " track() Posting at: " + urls[0]);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urls[0]);

					String result = "";

					HttpResponse response = httpClient.execute(httpPost);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					String line = null;
					while ((line = br.readLine()) != null) {
						result += line;
					}

					Log.d("", TAG + " track() POST Result Get All BSDS: "
							+ result);

					ja = new JSONArray(result);

				} catch (Exception e) {
					Log.d("", TAG + " track()  error: " + e.toString());
					return ja;
				}
				return ja;
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				Log.d("", TAG + " track() Success: " + result.toString());
				// Only a non-empty list replaces and invokes allRefrigerants.
				if (result.length() > 0) {
					allRefrigerants = new AsyncResponse() {

						@Override
						public void processFinish(JSONArray output) {
							
						}
					};
					allRefrigerants.processFinish(result);
				}
				// writing indexFluides.json
				String filename = "indexFluides.json";
				String string = result.toString();
				FileOutputStream outputStream;
				try {
					outputStream = new FileOutputStream(LPApplication.leFroidDir
							+ "/" + filename);
					outputStream.write(string.getBytes());
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		new getRefrigerantsTask().execute(LPClient + "bsds/refrigerants");

	}

	/**
	 * Fetches the logged-in client's BSD records with the same nonce and auth scheme as track,
	 * then passes a non-empty result to allBSDS.
	 */
	public void getAllBSDS() {
		// If the client is not logged, we ignore this request
		if (!logged)
			return;

		class getAllBSDSTask extends AsyncTask<String, Void, JSONArray> {
			@SuppressWarnings("deprecation")
			protected JSONArray doInBackground(String... urls) {
				JSONArray ja = new JSONArray();
				try {
					Log.d("", TAG + " track() Posting at: " + urls[0]);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urls[0]);

					// creating auth
					Date date = new Date();
					String nonce = SHA1((date.getTime() / 1000) + "");
					String keyNonce = API_KEY + nonce;
					String auth = SHA1(SHA1(keyNonce).toUpperCase() + keyNonce
							+ nonce).toUpperCase();

					JSONObject authData = new JSONObject();
					authData.put("nonce", nonce);
					authData.put("auth", auth);
					authData.put("client", LPApplication.this.data.getJSONObject(
							"login").getString("ct"));

					Log.d("", TAG + " track() Posting what: "
							+ authData.toString());

					StringEntity entity = new StringEntity(authData.toString(),
							HTTP.UTF_8);

					httpPost.setEntity(entity);

					String result = "";

					HttpResponse response = httpClient.execute(httpPost);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					String line = null;
					while ((line = br.readLine()) != null) {
						result += line;
					}

					Log.d("", TAG + " track() POST Result Get All BSDS: "
							+ result);

					ja = new JSONArray(result);

				} catch (Exception e) {
					Log.d("", TAG + " track()  error: " + e.toString());
					return ja;
				}
				return ja;
			}

			@Override
			protected void onPostExecute(JSONArray result) {
				Log.d("", TAG + " track() Success: " + result.toString());
				if (result.length() > 0)
					allBSDS.processFinish(result);
			}
		}

		new getAllBSDSTask().execute(LPClient + "bsds/all");

	}

	/*
	 * ********************************************************* ***************
	 * FONCTION DE LECTURE ET ECRITURE DU CACHE
	 * *********************************
	 * *************************************************
	 */

	public File getStorage() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory();
		} else {
			return new File(getFilesDir().getAbsolutePath().replace("files",
					"databases"));
		}
	}

	/**
	 * Downloads a JSON object and saves it re-serialised as converter.json. Lines are joined
	 * without separators, so a reply that breaks a string literal across lines would parse
	 * differently. Any failure returns null, and the existing file is then left untouched.
	 */
	public void loadConverterJson() {
		String url = BaseURL + "?action=a0053";

		class loadConverterTask extends AsyncTask<Void, Void, JSONObject> {
			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject json = null;
				DefaultHttpClient client;
				InputStream ips;
				try {
					client = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					request.setURI(new URI(url));

					// Get the input stream.
					HttpResponse response = client.execute(request);
					ips = response.getEntity().getContent();
					BufferedReader buf = new BufferedReader(
							new InputStreamReader(ips, "ISO-8859-1"));

					StringBuilder sb = new StringBuilder();
					String s;
					while (true) {
						s = buf.readLine();
						if (s == null)
							break;
						sb.append(s);

					}
					buf.close();
					ips.close();

					// Creation du JSON conteneur
					json = new JSONObject(sb.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
				return json;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if (result != null) {
					String filename = "converter.json";
					String string = result.toString();
					FileOutputStream outputStream;
					try {
						outputStream = new FileOutputStream(leFroidDir
								+ "/" + filename);
						outputStream.write(string.getBytes());
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}

		// Lancement de la fonction asynchrone
		(new loadConverterTask()).execute();

	}

	/**
	 * Like loadConverterJson, but the raw text is written to fluides.json without being parsed, so
	 * the reply is not checked as JSON. A failure leaves the old file in place.
	 */
	public void loadFluidesJson() {
		String url = BaseURL + "?action=a0061";

		class loadFluidesTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					request.setURI(new URI(url));

					// Get the input stream.
					HttpResponse response = client.execute(request);
					InputStream ips = response.getEntity().getContent();
					BufferedReader buf = new BufferedReader(
							new InputStreamReader(ips, "ISO-8859-1"));

					StringBuilder sb = new StringBuilder();
					String s;
					while (true) {
						s = buf.readLine();
						if (s == null)
							break;
						sb.append(s);

					}
					buf.close();
					ips.close();

					return sb.toString();
				} catch (Exception e) {
					e.printStackTrace();

				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					String filename = "fluides.json";
					FileOutputStream outputStream;
					try {
						System.out.println("Les fluides Result " + result);
						outputStream = new FileOutputStream(leFroidDir
								+ "/" + filename);
						outputStream.write(result.getBytes());
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}

		// Lancement de la fonction asynchrone
		(new loadFluidesTask()).execute();
	}

	/**
	 * Encodes to UTF-8 bytes and decodes them with UTF-8 again, so the returned string has the
	 * same characters as the input. A null argument throws from getBytes.
	 */
	public String convertLatin1ToUTF8(String latin1) {
		String s = null;
		try {
			byte[] utf8 = latin1.getBytes("UTF-8");
			s = new String(utf8, "UTF-8");
		} catch (UnsupportedEncodingException f) {
		}
		return s;

	}

	/**
	 * Asks the sync endpoint for the "others" section only (others=1, articles=0). The nonce is a
	 * random UUID rather than a time hash.
	 */
	public void syncOthers() {

		class syncOthersTask extends AsyncTask<String, Void, JSONObject> {
			@SuppressWarnings("deprecation")
			protected JSONObject doInBackground(String... urls) {
				JSONObject jo = new JSONObject();
				try {
					Log.d("", TAG + " syncOthers() Posting at: " + urls[0]);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urls[0]);

					// creating auth
					String nonce = UUID.randomUUID().toString();
					String keyNonce = API_KEY + nonce;
					String auth = SHA1(SHA1(keyNonce).toUpperCase() + keyNonce
							+ nonce).toUpperCase();

					JSONObject authData = new JSONObject();
					authData.put("nonce", nonce);
					authData.put("auth", auth);
					authData.put("others", "1");
					authData.put("articles", "0");

					Log.d("", TAG + " syncOthers() Posting what: "
							+ authData.toString());

					StringEntity entity = new StringEntity(authData.toString(),
							HTTP.UTF_8);

					httpPost.setEntity(entity);

					String result = "";

					HttpResponse response = httpClient.execute(httpPost);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					String line = null;
					while ((line = br.readLine()) != null) {
						result += line;
					}

					jo = new JSONObject(result);
				} catch (Exception e) {
					Log.d("", TAG + " syncOthers()  error: " + e.toString());
					return jo;
				}
				return jo;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					// Only a reply whose "result" is "" is applied. It stores the client list
					// encrypted through saveClients, records others.sync_date under
					// "others_last_sync" and persists the cache. The empty object from a failed
					// request throws here and is only logged.
					if (result.getString("result").equals("")) {
						JSONArray clients = result.getJSONObject("others")
								.getJSONArray("clients");
						saveClients(clients);
						LPApplication.this.data.put("others_last_sync", result
								.getJSONObject("others").get("sync_date"));
						LPApplication.this.LPCache.put("data", LPApplication.this.data);
						saveToLocal();
					}
				} catch (JSONException e) {
					Log.d("", TAG + " syncOthers() error: " + e.toString());
				}
			}
		}

		new syncOthersTask().execute(LPClient + "data/sync");
	}

	/**
	 * Same request as syncOthers with the flags swapped (others=0, articles=1). On a reply whose
	 * "result" is "", only articles.sync_date is recorded under "articles_last_sync".
	 */
	public void syncArticles() {

		class syncArticlesTask extends AsyncTask<String, Void, JSONObject> {
			@SuppressWarnings("deprecation")
			protected JSONObject doInBackground(String... urls) {
				JSONObject jo = new JSONObject();
				try {
					Log.d("", TAG + " syncOthers() Posting at: " + urls[0]);
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(urls[0]);

					// creating auth
					String nonce = UUID.randomUUID().toString();
					String keyNonce = API_KEY + nonce;
					String auth = SHA1(SHA1(keyNonce).toUpperCase() + keyNonce
							+ nonce).toUpperCase();

					JSONObject authData = new JSONObject();
					authData.put("nonce", nonce);
					authData.put("auth", auth);
					authData.put("others", "0");
					authData.put("articles", "1");

					StringEntity entity = new StringEntity(authData.toString(),
							HTTP.UTF_8);

					httpPost.setEntity(entity);

					String result = "";

					HttpResponse response = httpClient.execute(httpPost);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					String line = null;
					while ((line = br.readLine()) != null) {
						result += line;
					}

					jo = new JSONObject(result);
				} catch (Exception e) {
					Log.d("", TAG + " syncArticles()  error: " + e.toString());
					return jo;
				}
				return jo;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					if (result.getString("result").equals("")) {
						LPApplication.this.data.put("articles_last_sync", result
								.getJSONObject("articles").get("sync_date"));
						LPApplication.this.LPCache.put("data", LPApplication.this.data);
						saveToLocal();
					}
				} catch (JSONException e) {
					Log.d("", TAG + " syncOthers() error: " + e.toString());
				}
			}
		}

		new syncArticlesTask().execute(LPClient + "data/syncDB");
	}

	/**
	 * convert byte array to hex string
	 */
	public static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// >>> works on the byte after sign extension to int, and the mask keeps just the four
			// high bits of the byte, so negative bytes also give 0 to 15.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
						: (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * compute SHA1 hash
	 */
	public static String SHA1(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// ISO-8859-1 uses one byte per char, so text.length() matches the byte count. Chars
			// outside that set are encoded as replacement bytes.
			md.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] sha1hash = md.digest();
			return convertToHex(sha1hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Named boolean values for sort direction: ascending is true and descending is false.
	 */
	public static boolean FILTER_ASCENDING = true;

	public static boolean FILTER_DESCENDING = false;

	/**
	 * Scales by densityDpi / 160, DENSITY_DEFAULT being 160; at 320 dpi, 10 dp gives 20 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	/**
	 * Inverse of convertDpToPixel; at 320 dpi, 20 px gives 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	public static boolean adDisplayed = false;

}
