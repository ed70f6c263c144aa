/*
 * Shows one article: a header built from the article JSON passed in the fragment arguments and,
 * below it, a list of its documents grouped under section rows by document type. onCreateView
 * parses the arguments, fills the header, creates the ArticleListAdapter and then calls
 * refreshData, which regroups the article's "docs" array into documentsList and hands that list to
 * the adapter. Tapping a document row records it in history and opens it through the activity's
 * documentLauncher, but only when LPApplication.logged is set; otherwise displayAlert offers a
 * login. The host activity must be a MainActivity, since the callbacks cast to it.
 */
package com.sellator.docs.tabs.article;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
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
import android.widget.TextView;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.activities.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleFragment extends Fragment {

	/**
	 * Parsed from the "article" argument in onCreateView and parsed again by refreshData; stays
	 * null if the first parse throws.
	 */
	public JSONObject article;
	/**
	 * Chooses which shared bitmap initHeaderArticle shows: "technic_article", "history_article" or
	 * "favorites_article".
	 */
	protected String articleType;
	/**
	 * Taken from marq_content.nm, the same value the header shows as manufacturer; it is passed to
	 * the adapter and written onto each opened document as "art_name".
	 */
	protected String artName;
	/**
	 * Flat list the adapter displays: each section object {"section": type} is followed by the
	 * documents of that type, and clicked positions index into it.
	 */
	protected ArrayList<JSONObject> documentsList = new ArrayList<JSONObject>();
	protected RelativeLayout articleHeader;
	protected RelativeLayout fragment;
	protected ListView mListView;
	protected ArticleListAdapter mListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragment = (RelativeLayout) inflater.inflate(
                R.layout.tab_article, container, false);

		articleHeader = (RelativeLayout) fragment
				.findViewById(R.id.article_selected_item);

		try {
			// A JSONException here skips the remaining assignments, leaving artName null (and
			// article null if parsing failed), but the view is still built.
			article = new JSONObject(getArguments().getString("article"));
			articleType = getArguments().getString("article_type");
			artName = article.getJSONObject("marq_content").getString("nm");
			((MainActivity)getActivity()).updateTopBar();
		} catch (JSONException e) {
			Log.d("LP", "ArticleFragment onCreateView() exception: "
					+ e.toString());
		}

		// Must run after the parsing above because it reads article and articleType.
		initHeaderArticle();

		mListView = (ListView) fragment.findViewById(R.id.article_list);
		// The adapter has to exist before refreshData runs, since refreshData pushes the grouped
		// list into it.
		mListAdapter = new ArticleListAdapter(getActivity(), mListView, artName);
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if (LPApplication.logged) {
					// Section rows carry a "section" key and do nothing when tapped; only document
					// rows are opened.
					JSONObject doc = documentsList.get(pos);
					if (!doc.has("section")) {
						try {
							// art_name is added before the document goes to history and to the
							// launcher, so both see it.
							doc.put("art_name", artName);
						} catch (JSONException e) {
							Log.d("LP",
									"ArticleFragment onCreateView() exception: "
											+ e.toString());
						}
						LPApplication.sharedLPApplication.addToHistory(doc);
						((MainActivity) getActivity()).documentLauncher
								.loadDoc(doc);
					}
				} else {
					// The "alert_not_logged" action makes displayAlert show login and cancel
					// buttons instead of a single OK.
					displayAlert(null, getString(R.string.alert_not_logged),
							"alert_not_logged");
				}
			}
		});

		// refreshData rebuilds documentsList from the article's documents.
		refreshData();

		return fragment;
	}

	@Override
	public void onDestroyView() {
		((MainActivity) getActivity()).isHome();
		// When the current tab is the favorites tab, its data is reloaded as this article view is
		// torn down.
		if (((MainActivity) getActivity()).currentTab.equals(getString(R.string.favorites_key))
				&& getActivity() != null) {
			((MainActivity) getActivity()).refreshFavoritesData();
		}
		super.onDestroyView();
	}

	/**
	 * Fields are filled in the order title, manufacturer, code, page, section; a missing key
	 * throws, is logged and stops the rest, so a missing "pg" leaves the section text, colours and
	 * image unset.
	 */
	public void initHeaderArticle() {
		TextView title = (TextView) articleHeader
				.findViewById(R.id.artcell_tv_title);
		TextView manufacturer = (TextView) articleHeader
				.findViewById(R.id.artcell_tv_manufacturer);
		TextView code = (TextView) articleHeader
				.findViewById(R.id.artcell_tv_code_number);
		TextView catalogue = (TextView) articleHeader
				.findViewById(R.id.artcell_tv_catalogue_txt);
		TextView page = (TextView) articleHeader
				.findViewById(R.id.artcell_tv_catalogue_number);

		ImageView ivCode = (ImageView) articleHeader
				.findViewById(R.id.artcell_iv_code);
		ImageView ivCatalogue = (ImageView) articleHeader
				.findViewById(R.id.artcell_iv_catalogue);
		ImageView ivImage = (ImageView) articleHeader
				.findViewById(R.id.artcell_iv_image);

		try {
			title.setText(article.getString("nm"));
			manufacturer.setText(article.getJSONObject("marq_content").getString("nm"));
			code.setText(article.getString("cd"));
			page.setText(article.getString("pg"));
			// The section letter picks matching code and catalogue backgrounds, e.g. "C" selects
			// cell_code_container_c and cell_catalog_container_c; any value outside A to G gets
			// the default code background and a white catalogue.
			String sect = article.getString("sect");
			catalogue.setText(sect);
			// Color
			if (sect.equals("A")) {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_a);
				ivCatalogue
						.setBackgroundResource(R.drawable.cell_catalog_container_a);
			} else if (sect.equals("B")) {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_b);
				ivCatalogue
						.setBackgroundResource(R.drawable.cell_catalog_container_b);
			} else if (sect.equals("C")) {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_c);
				ivCatalogue
						.setBackgroundResource(R.drawable.cell_catalog_container_c);
			} else if (sect.equals("D")) {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_d);
				ivCatalogue
						.setBackgroundResource(R.drawable.cell_catalog_container_d);
			} else if (sect.equals("E")) {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_e);
				ivCatalogue
						.setBackgroundResource(R.drawable.cell_catalog_container_e);
			} else if (sect.equals("F")) {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_f);
				ivCatalogue
						.setBackgroundResource(R.drawable.cell_catalog_container_f);
			} else if (sect.equals("G")) {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_g);
				ivCatalogue
						.setBackgroundResource(R.drawable.cell_catalog_container_g);
			} else {
				ivCode.setBackgroundResource(R.drawable.cell_code_container_default);
				ivCatalogue.setBackgroundColor(Color.WHITE);
			}

			// A photo is shown only when nf_photo is neither empty nor the text "null"; the bitmap
			// is not loaded here but read from the LPApplication field for the screen the article
			// came from, and any other articleType leaves the image as laid out.
			if (!article.getString("nf_photo").equals("null")
					&& !article.getString("nf_photo").equals("")) {
				if (articleType.equals("technic_article")) {
					ivImage.setImageBitmap(LPApplication.articleImageTechnic);
				} else if (articleType.equals("history_article")) {
					ivImage.setImageBitmap(LPApplication.articleImageHistory);
				} else if (articleType.equals("favorites_article")) {
					ivImage.setImageBitmap(LPApplication.articleImageFavorites);
				}
			}

		} catch (JSONException e) {
			Log.d("LP",
					"ArticleFragment initHeaderArticles() exception: "
							+ e.toString());
		}
	}

	/**
	 * Example: docs with doctype_content X, Y, X give groups X → [doc0, doc2] and Y → [doc1],
	 * flattened to {section:X}, doc0, doc2, {section:Y}, doc1, with sections in the order
	 * docsByTypes.keys() returns them.
	 */
	public void refreshData() {
		try {
			article = new JSONObject(getArguments().getString("article"));
			JSONArray docArray = article.getJSONArray("docs");
			// An empty docs array shows the no-document text; otherwise it is made INVISIBLE,
			// which keeps its space in the layout.
			if (docArray.length() == 0) {
				TextView tvNoDocument = (TextView) fragment
						.findViewById(R.id.article_no_document);
				tvNoDocument.setVisibility(View.VISIBLE);
			} else {
				TextView tvNoDocument = (TextView) fragment
						.findViewById(R.id.article_no_document);
				tvNoDocument.setVisibility(View.INVISIBLE);
			}
			// Cleared first so repeated calls do not append the same documents again.
			documentsList.clear();
			// Used as a map from type to a Java ArrayList of documents; the lists are stored as
			// plain objects and cast back when read.
			JSONObject docsByTypes = new JSONObject();
			for (int i = 0; i < docArray.length(); i++) {
				String type = docArray.getJSONObject(i).getString("doctype_content");
				if (!docsByTypes.has(type)) {
					docsByTypes.put(type, new ArrayList<JSONObject>());
				}
				ArrayList<JSONObject> docGroup = (ArrayList<JSONObject>) docsByTypes.get(type);
				docGroup.add(docArray.getJSONObject(i));
				docsByTypes.put(type, docGroup);
			}
			Iterator<String> keys = docsByTypes.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject sectionObject = new JSONObject();
				sectionObject.put("section", key);
				documentsList.add(sectionObject);
				documentsList
						.addAll((ArrayList<JSONObject>) docsByTypes.get(key));
			}
			// After this call the adapter holds documentsList itself, so notifyDataSetChanged
			// redraws from it.
			mListAdapter.refreshSearch(documentsList);
			mListAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			Log.d("LP", "ArticleFragment refreshData() exception: "
					+ e.toString());
		}
	}

	/**
	 * Checks the whole article object against the shared favorites, not any single document.
	 */
	public boolean isFavorite() {
		return LPApplication.sharedLPApplication.isFavorite(article);
	}

	/**
	 * action selects the buttons: null gives one OK that dismisses, "alert_not_logged" gives a
	 * login button that opens the activity's login plus a cancel button, and any other value
	 * builds a dialog with no buttons.
	 */
	public void displayAlert(String title, String message, String action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ArticleFragment.this.getActivity());

		builder.setTitle(title);
		builder.setMessage(message);

		if (action == null) {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else if (action.equals("alert_not_logged")) {
			builder.setPositiveButton("Se connecter", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity) ArticleFragment.this.getActivity())
									.openLogin(null);
						}
					});
			builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}
}
