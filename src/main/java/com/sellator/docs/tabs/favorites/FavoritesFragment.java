/*
 * Shows the user's favorite articles and documents in one tab, with one of the two lists visible
 * at a time. Favorites come from the "favorites" object in the shared application data:
 * refreshData copies the array for the current mode into a local list, sorts it and hands it to
 * that list's adapter. Mode buttons call toggleMode, which swaps the visible container and
 * reloads. Sort buttons call selectFilter, which reorders articles by one field and reverses
 * direction when the same button is pressed again. A tap opens an article or loads a document, and
 * a long press on an article asks for confirmation before removing it from favorites.
 */
package com.sellator.docs.tabs.favorites;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FavoritesFragment extends Fragment {
	
	// Root view
	protected RelativeLayout fragment;
	// Articles Fav
	protected ListView articlesListView;
	protected FavoriteArticlesListAdapter articlesListAdapter;
	
	// Doc Fav
	protected JSONObject favorites;
	/**
	 * Article favorites in display order, refilled by refreshData and sorted in place by
	 * selectFilter; click positions from the list view index straight into it, so its order has to
	 * match what the adapter was last given.
	 */
	protected ArrayList<JSONObject> articlesList;
	/**
	 * Document favorites, re-sorted by name on each refresh; document click positions index into
	 * this list.
	 */
	protected ArrayList<JSONObject> documentsList;
	/**
	 * Button of the current mode; refreshData calls equals on it, so it must be set
	 * (configClickEvents does this) before any refresh runs.
	 */
	protected Button selectedMode = null;
	protected Button modeArticles;
	protected Button modeDocuments;
	protected ListView documentsListView;
	protected FavoriteDocumentsListAdapter documentsListAdapter;
	// Sort Article list
	protected Button filterLibelle;
	protected Button filterMarque;
	protected Button filterCode;
	protected Button filterCatalogue;
	/**
	 * Last sort button used; refreshData re-applies it, so it has to be non-null first, which the
	 * selectFilter call in configClickEvents ensures.
	 */
	protected Button selectedFilter = null;
	/**
	 * Sort direction, compared with LPApplication.FILTER_ASCENDING; the comparators read it when
	 * the sort runs, and it also picks the sort button's background.
	 */
	protected boolean filterType;
	// Items click
	protected int positionToDelete;

	/**
	 * Both lists start empty; refreshData clears and refills these same instances rather than
	 * creating new ones.
	 */
	public FavoritesFragment() {
		this.articlesList = new ArrayList<JSONObject>();
		this.documentsList = new ArrayList<JSONObject>();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    	// Inflated with attachToRoot false, because the framework adds the returned view to
    	// container itself.
    	fragment = (RelativeLayout) inflater.inflate(R.layout.tab_favorites, container, false);
    	// Articles Fav
	    articlesListView = (ListView) fragment.findViewById(R.id.favorites_articles_list);
	    // The adapters must exist before configClickEvents runs, since its initial selectFilter
	    // call refreshes articlesListAdapter; configClickEvents in turn must precede refreshData,
	    // which needs selectedMode and selectedFilter.
	    articlesListAdapter = new FavoriteArticlesListAdapter(this.getActivity(), articlesListView);
	    articlesListView.setAdapter(articlesListAdapter);
        articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	Bundle article = new Bundle();
            	try {
                	// The article travels as its JSON text, so the receiving screen gets a string,
                	// not the object.
                	article.putString("article", articlesList.get(position).toString());
                	article.putString("article_type", "technic_article");
                	// Image
                	if(!articlesList.get(position).getString("nf_photo").equals("null") && !articlesList.get(position).getString("nf_photo").equals("")) {
                		// Only when nf_photo is neither the text "null" nor empty, the bitmap
                		// already shown in the cell is stored in the static
                		// LPApplication.articleImageFavorites; the cast requires that cell's
                		// drawable to be a BitmapDrawable.
                		ImageView iv = (ImageView) view.findViewById(R.id.artcell_iv_image);
                		BitmapDrawable d = (BitmapDrawable) iv.getDrawable();
                		Bitmap b = d.getBitmap();
                		LPApplication.articleImageFavorites = b;
                	}
                	
            	} catch (JSONException ex) {
        	    	// A JSON error here only skips the image step, because both bundle strings are
        	    	// already set; showArticle below still runs.
        	    	Log.d("LP", "FavoritesFragment articles list onItemClick() exception: " + ex.toString());
        	    }
            	((MainActivity) FavoritesFragment.this.getActivity()).showArticle(R.id.fragment_favorites, article, "favorites_article");
            }
        });
        articlesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	// The position is kept in a field because the dialog's OK callback runs later and
            	// removes articlesList.get(positionToDelete); returning true consumes the long
            	// press so the normal item click does not also fire.
            	positionToDelete = position;
            	displayAlert(null, getString(R.string.alert_delete_article_favorite), "alert_delete_favorite");
            	return true;
            }
        });
       
     // Doc Fav
        documentsListView = (ListView) fragment.findViewById(R.id.favorites_doc_list);
        documentsListAdapter = new FavoriteDocumentsListAdapter(this.getActivity(), documentsListView);
        documentsListView.setAdapter(documentsListAdapter);
        documentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Documents open only for logged-in users; otherwise a dialog offers to open the
            	// login screen.
            	if(LPApplication.logged) {
	            	JSONObject doc = documentsList.get(position);
		           	// Entries that have a "section" key do nothing on tap; the others are added to
		           	// history first and then loaded by the activity's documentLauncher.
		           	if(!doc.has("section")) {
	            		// Catalogue: reload document
		           		// Add history
		           		LPApplication.sharedLPApplication.addToHistory(doc);
	            		((MainActivity) FavoritesFragment.this.getActivity()).documentLauncher.loadDoc(doc);
	            	}
            	} else {
            		displayAlert(null, getString(R.string.alert_not_logged), "alert_not_logged");
            	}
            }
        });
 
        // Click events
        configClickEvents();
        
        // Load data
        refreshData();
        
        return fragment;
    }
    
    /**
     * Reload data
     */
    public void refreshData() {
   	 // Rebuilds only the list of the current mode, so the other list keeps its last contents until
   	 // the mode is toggled; any JSONException stops the rest of the method and is only logged.
   	 try {
         // Retrieve favorites data
         this.favorites = new JSONObject();
         // A missing "favorites" entry falls back to an empty object, so either mode then shows
         // its empty-state view.
         if(LPApplication.sharedLPApplication.data.has("favorites"))
        	 this.favorites =  LPApplication.sharedLPApplication.data.getJSONObject("favorites");
         if(selectedMode.equals(modeArticles)) {
		         // Articles
	         JSONArray articles = new JSONArray();
	         if(this.favorites.has("favArticles")) 
	        	 articles = this.favorites.getJSONArray("favArticles");
	         // An empty array shows fav_no_articles and clears the list; otherwise the view is
	         // made INVISIBLE, which still reserves its space in the layout.
	         if(articles.length() == 0) {
	        	 // Empty
	        	 this.fragment.findViewById(R.id.fav_no_articles).setVisibility(View.VISIBLE);
	        	 articlesList.clear();
	         } else {
	        	 this.fragment.findViewById(R.id.fav_no_articles).setVisibility(View.INVISIBLE);
	        	 articlesList.clear();
		         for (int i = 0; i < articles.length(); i++) this.articlesList.add(articles.getJSONObject(i));
	         }
	         // Sort & refresh. selectFilter flips the direction when handed the selected button,
	         // so it is flipped first to keep the order the user chose.
	         filterType = !filterType;
	         // Example: after a descending sort, filterType flips to ascending just above and
	         // selectFilter flips it back to descending, so the same button re-sorts the fresh
	         // list in the same direction.
	         selectFilter(selectedFilter);
	         this.articlesListAdapter.refreshSearch(this.articlesList);
	        	this.articlesListAdapter.notifyDataSetChanged();
         } else {
	         	// Doc / Catalogue
	          JSONArray docs = new JSONArray();
		         // Same flow as the article branch, using favDocs and fav_no_docs; documents are
		         // only ever sorted by name, with no direction setting.
		         if(this.favorites.has("favDocs")) 
		        	 docs = this.favorites.getJSONArray("favDocs");
		         if(docs.length() == 0) {
		        	 // Empty
		        	 this.fragment.findViewById(R.id.fav_no_docs).setVisibility(View.VISIBLE);
		        	 documentsList.clear();
		         } else {
		        	 this.fragment.findViewById(R.id.fav_no_docs).setVisibility(View.INVISIBLE);
		        	 documentsList.clear();
			         for (int i = 0; i < docs.length(); i++) this.documentsList.add(docs.getJSONObject(i));
		         }
		         // Sort & refresh
		        sortFavDocuments();
		         this.documentsListAdapter.refreshSearch(this.documentsList);
		        	this.documentsListAdapter.notifyDataSetChanged();
         }
	 } catch (JSONException ex) {
    	Log.d("LP", "FavoritesFragment refreshData() exception: " + ex.toString());
    }
    }
    
    /**
     * Sorts Fav Docs by name
     */
    public void sortFavDocuments() {
    	// Ascending by art_name using String.compareTo, which is case-sensitive: "Zeta" sorts
    	// before "alpha" because uppercase letters have lower code points. If either entry lacks
    	// art_name, the pair compares equal and the error is logged.
    	Collections.sort(this.documentsList, new Comparator<JSONObject>()
	    {
	        @Override
	        public int compare(JSONObject  c1, JSONObject  c2) {
	        	int result = 0;
	        	try {
		        	String p1 = c1.getString("art_name");
		        	String p2 = c2.getString("art_name");
		        	result = p1.compareTo(p2);
	        	} catch(JSONException ex) {
	        		Log.d("LP", "FavoritesFragment sortFavDocuments() exception: " + ex.toString());
	        	}
	        	return result;
	        }
	    });
    }
    
    /**
     * Select articles order filter
     */
    public void selectFilter(Button b) {
    	// Pressing the already selected button reverses the direction; any other button starts
    	// ascending. b must be non-null, since equals is called on it.
    	if(b.equals(selectedFilter)) filterType = !filterType;
    	else filterType = LPApplication.FILTER_ASCENDING;
    	
    	// Reset graphic
    	if(selectedFilter != null) selectedFilter.setBackgroundColor(Color.parseColor("#E3E3E4"));
    	// Sort
    	if(b.equals(filterLibelle)) {
    		// Libellé
	    	Collections.sort(this.articlesList, new Comparator<JSONObject>()
		    {
		        @Override
		        public int compare(JSONObject  c1, JSONObject  c2) {
		        	// A missing key leaves result at 0, so that pair compares equal. Descending
		        	// order swaps the operands instead of negating the result.
		        	int result = 0;
		        	try {
			        	String p1 = c1.getString("nm");
			        	String p2 = c2.getString("nm");
			        	if(filterType == LPApplication.FILTER_ASCENDING) result = p1.compareTo(p2);
			        	else result = p2.compareTo(p1);
		        	} catch(JSONException ex) {
		        		Log.d("LP", "FavoritesFragment selectFilter() sort exception: " + ex.toString());
		        	}
		        	return result;
		        }
		    });
    	} else if(b.equals(filterMarque)) {
    		// Marque
	    	Collections.sort(this.articlesList, new Comparator<JSONObject>()
		    {
		        @Override
		        public int compare(JSONObject  c1, JSONObject  c2) {
		        	int result = 0;
		        	try {
			        	// Brand name is nested as marq_content.nm; a missing marq_content object
			        	// also ends in the catch.
			        	String p1 = c1.getJSONObject("marq_content").getString("nm");
			        	String p2 = c2.getJSONObject("marq_content").getString("nm");
			        	if(filterType == LPApplication.FILTER_ASCENDING) result = p1.compareTo(p2);
			        	else result = p2.compareTo(p1);
		        	} catch(JSONException ex) {
		        		Log.d("LP", "FavoritesFragment selectFilter() sort exception: " + ex.toString());
		        	}
		        	return result;
		        }
		    });
    	} else if(b.equals(filterCode)) {
    		// Code
	    	Collections.sort(this.articlesList, new Comparator<JSONObject>()
		    {
		        @Override
		        public int compare(JSONObject  c1, JSONObject  c2) {
		        	int result = 0;
		        	try {
			        	// Codes compare as text, so "100" sorts before "20" because '1' < '2'.
			        	String p1 = c1.getString("cd");
			        	String p2 = c2.getString("cd");
			        	if(filterType == LPApplication.FILTER_ASCENDING) result = p1.compareTo(p2);
			        	else result = p2.compareTo(p1);
		        	} catch(JSONException ex) {
		        		Log.d("LP", "FavoritesFragment selectFilter() sort exception: " + ex.toString());
		        	}
		        	return result;
		        }
		    });
    	} else if(b.equals(filterCatalogue)) {
    		// Catalogue + pg
	    	Collections.sort(this.articlesList, new Comparator<JSONObject>()
		    {
		        @Override
		        public int compare(JSONObject  c1, JSONObject  c2) {
		        	int result = 0;
		        	try {
			        	// Sect and pg are joined into one string with no separator, so sect "A"
			        	// with pg "10" gives "A10", which sorts before "A9" because '1' < '9'.
			        	String p1 = c1.getString("sect") + c1.getString("pg");
			        	String p2 = c2.getString("sect") + c2.getString("pg");
			        	if(filterType == LPApplication.FILTER_ASCENDING) result = p1.compareTo(p2);
			        	else result = p2.compareTo(p1);
		        	} catch(JSONException ex) {
		        		Log.d("LP", "FavoritesFragment selectFilter() sort exception: " + ex.toString());
		        	}
		        	return result;
		        }
		    });
    	}
    	// Refresh list
    	articlesListAdapter.refreshSearch(this.articlesList);
    	articlesListAdapter.notifyDataSetChanged();
    	
    	// selectedFilter changes only after sorting, because the equals check at the top has to
    	// compare against the previous button. If the same button is pressed again, it is first
    	// reset to grey and then gets the direction background.
    	selectedFilter = b;
	    if(filterType == LPApplication.FILTER_ASCENDING) selectedFilter.setBackgroundResource(R.drawable.sort_bg_ascending_patched);
	    else selectedFilter.setBackgroundResource(R.drawable.sort_bg_descending_patched);
    }
    
    /**
     * Toggle mode
     */
    public void toggleMode(Button b) {
    	// The previous mode button returns to grey and the chosen one turns blue; the two
    	// containers are switched by visibility and stay in the layout.
    	if(selectedMode != null) selectedMode.setBackgroundColor(Color.parseColor("#E3E3E4"));
    	// Mode
    	if(b.equals(modeArticles)) {
    		this.fragment.findViewById(R.id.fav_articles).setVisibility(View.VISIBLE);
        	this.fragment.findViewById(R.id.fav_documents).setVisibility(View.INVISIBLE);
    	} else if(b.equals(modeDocuments)) {
    		this.fragment.findViewById(R.id.fav_articles).setVisibility(View.INVISIBLE);
        	this.fragment.findViewById(R.id.fav_documents).setVisibility(View.VISIBLE);
    	}
    	// selectedMode must be updated before refreshData, which uses it to decide which list to
    	// reload.
    	selectedMode = b;
    	b.setBackgroundColor(Color.parseColor("#118DDA"));
    	// Data
    	refreshData();
    }
    
    /**
     * Configures click for tab
     */
    public void configClickEvents() {
    	 // One listener serves all four sort buttons; selectFilter tells them apart by comparing
    	 // the clicked view with each filter field.
    	 View.OnClickListener myListener = new View.OnClickListener() {
    		 @Override
    	     public void onClick(View v) {
    			 selectFilter((Button) v);
    	     }
    	 };
    	 this.filterLibelle = (Button) fragment.findViewById(R.id.fav_filter_libelle);
    	 this.filterMarque = (Button) fragment.findViewById(R.id.fav_filter_marque);
    	 this.filterCode = (Button) fragment.findViewById(R.id.fav_filter_code);
    	 this.filterCatalogue = (Button) fragment.findViewById(R.id.fav_filter_catalogue);
    	 this.filterLibelle.setOnClickListener(myListener);
    	 this.filterMarque.setOnClickListener(myListener);
    	 this.filterCode.setOnClickListener(myListener);
    	 this.filterCatalogue.setOnClickListener(myListener);
    	 // Initial sort by catalogue, ascending because no button was selected yet; this also sets
    	 // selectedFilter, which refreshData relies on.
    	 selectFilter(this.filterCatalogue);
    	 
    	// Mode Click
   	 	View.OnClickListener myModeListener = new View.OnClickListener() {
   		 @Override
   	     public void onClick(View v) {
   			 toggleMode((Button) v);
   	     }
   	 };
   	 this.modeArticles = (Button) fragment.findViewById(R.id.fav_mode_articles_btn);
   	 this.modeDocuments = (Button) fragment.findViewById(R.id.fav_mode_documents_btn);
   	 this.modeArticles.setOnClickListener(myModeListener);
   	 this.modeDocuments.setOnClickListener(myModeListener);
   	 // Articles mode becomes the default by direct assignment, without toggleMode, so this code
   	 // neither recolors the button nor calls refreshData.
   	 selectedMode = modeArticles;
    }
    
    /**
     * Display alert
     */
    public void displayAlert(String title, String message, String action) {
 		// The action string chooses the buttons; an action matching none of the branches gives a
 		// dialog with no buttons.
 		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
 		builder.setTitle(title);
 		builder.setMessage(message);
 		
 		if(action == null) {
	 		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
 		} else if(action.equals("alert_not_logged")) {
 			// Opens the login screen through MainActivity; Annuler only dismisses.
 			builder.setPositiveButton("Se connecter", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                ((MainActivity) getActivity()).openLogin(null);
	            }
	        });
	 		builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
 		} else if(action.equals("alert_delete_favorite")) {
		 	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	// Removes the article at the position saved by the long press, then reloads so
		        	// the list and its empty-state view reflect the change.
		        	LPApplication.sharedLPApplication.removeFromFavorites(articlesList.get(positionToDelete));
	            	refreshData();
		        }
		    });
		 	builder.setNegativeButton("Non, merci", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		        }
		    });
 		}
		AlertDialog alert = builder.create();
		alert.show();
 	}

}
