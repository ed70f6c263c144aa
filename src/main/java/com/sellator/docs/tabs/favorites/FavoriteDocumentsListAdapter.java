/*
 * Binds favourite document JSON records to rows showing a description, an article name, a
 * document-type icon and two buttons. A recycled view is reused only when it carries the
 * "document" content description set at inflation. The favourite button checks and toggles
 * favourite status through the shared application object, then asks the hosting activity to
 * refresh its favourites data. The mail button shares the document when the user is logged in, and
 * otherwise offers a login dialog. The context passed in must be a MainActivity, because the click
 * handlers cast it.
 */
package com.sellator.docs.tabs.favorites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.activities.MainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom List adapter showing favorite documents
 */
public class FavoriteDocumentsListAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ListView mListView;
	/**
	 * One record per row, indexed by adapter position; refreshSearch replaces the whole list.
	 */
	protected ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	
	public static class DocumentViewHolder {
		public TextView title;
		public TextView manuf;
		public ImageView imag;
		public ImageButton fav;
		public ImageButton mail;
	}
	
	public FavoriteDocumentsListAdapter(Context context, ListView lv){
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = lv;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final JSONObject itemObject = items.get(position);
		DocumentViewHolder holder;
		// Only views marked as document rows are reused; any other recycled view is ignored, and a
		// fresh row is inflated and marked.
		if(convertView != null && convertView.getContentDescription().equals("document")) {
			holder = (DocumentViewHolder) convertView.getTag();
		}
		else{
			convertView = mInflater.inflate(R.layout.doc_list_item_manuf, null);
			convertView.setContentDescription("document");
			holder = new DocumentViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.doc_tv_name);
			holder.imag = (ImageView) convertView.findViewById(R.id.doc_iv_image);
			holder.fav = (ImageButton) convertView.findViewById(R.id.doc_but_fav_layout);
			holder.mail = (ImageButton) convertView.findViewById(R.id.doc_but_mail);
			holder.manuf = (TextView) convertView.findViewById(R.id.doc_tv_manufact);
			convertView.setTag(holder);
		}
		
		try {			
			holder.title.setText(itemObject.getString("descrip"));
			holder.manuf.setText(itemObject.getString("art_name"));
			
			// Codes are compared ignoring case. With no doctype_code, or a code other than COM,
			// SAV, LEG or TEC, the icon has no background, as in a fresh row.
			if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("COM")){
				holder.imag.setBackgroundResource(R.drawable.docs_icon_com);
			}
			else if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("SAV")){
				holder.imag.setBackgroundResource(R.drawable.docs_icon_sav);
			}
			else if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("LEG")){
				holder.imag.setBackgroundResource(R.drawable.docs_icon_leg);
			}
			else if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("TEC")){
				holder.imag.setBackgroundResource(R.drawable.docs_icon_tec);
			}
			else {
				// Resource 0 removes any background, so a recycled row does not keep the previous
				// document's icon.
				holder.imag.setBackgroundResource(0);
			}
		} catch (JSONException e) {
			// A JSON failure is only logged, and both buttons are still wired below.
			Log.d("LP", "FavoriteDocumentsListAdapter getView() Document exception  " + e.toString());
		}
		
		// set listener for favorites
		final ImageButton favImage = holder.fav;
		
		// The icon reflects favourite status at bind time, using the same pairing of status to
		// drawable that the click handler applies after toggling.
		if(LPApplication.sharedLPApplication.isFavorite(itemObject)){
			favImage.setImageResource(R.drawable.navbar_icon_fav);
		}
		else {
			favImage.setImageResource(R.drawable.navbar_icon_already_fav);
		}
		
		// Each bind sets a new listener that replaces the previous binding's one, so a click acts
		// on the record this row shows now.
		holder.fav.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Status is read again at click time, so the toggle follows the current state even
				// if it changed since this row was bound.
				if(LPApplication.sharedLPApplication.isFavorite(itemObject)) {
					LPApplication.sharedLPApplication.removeFromFavorites(itemObject);
					favImage.setImageResource(R.drawable.navbar_icon_already_fav);
				} else {
					LPApplication.sharedLPApplication.addToFavorites(itemObject);
					favImage.setImageResource(R.drawable.navbar_icon_fav);
				}
				((MainActivity) mContext).refreshFavoritesData();
			}
		});
		
		holder.mail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The share action runs only while the application-wide logged flag is set.
				if (LPApplication.logged){
					((MainActivity) mContext).shareDocument(itemObject);
				}
				else{
					// The dialog's positive button opens the login screen through the activity,
					// and its negative button just dismisses the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(null);
					builder.setMessage("Vous n'êtes pas connecté. Veuillez vous connecter afin de voir les documents.");
					builder.setPositiveButton("Se connecter", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity) mContext).openLogin(null);
						}
					});
					
					builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			}	
		});
		return convertView;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int itemId) {
		// Every position reports id 0.
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int itemPosition) {
		return items.get(itemPosition);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}
	
    public void refreshSearch(ArrayList<JSONObject> items) {
        this.items.clear();
        // The adapter keeps its own shallow copy, so later changes to the caller's list do not
        // affect it, while the JSONObjects themselves are shared.
        this.items = (ArrayList<JSONObject>) items.clone();
    }
}
