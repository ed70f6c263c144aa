/*
 * Supplies the rows of an article's document list from a flat list of JSON objects, where an
 * object with a "section" key becomes a separator row and any other object becomes a document row.
 * ArticleFragment builds that list and passes it in through refreshSearch. Each document row gets
 * a type icon from its doctype_code, a share button that calls MainActivity.shareDocument when
 * LPApplication.logged is set and shows a login prompt otherwise, and a favourite button that
 * toggles the document in LPApplication's shared favourites. The context passed in must be a
 * MainActivity, since the button handlers cast it.
 */
package com.sellator.docs.tabs.article;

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

public class ArticleListAdapter extends BaseAdapter {

	protected ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ListView mListView;
	/**
	 * Holds the artName given by the fragment, written onto each displayed document as "art_name".
	 */
	protected String manufacturer;

	public ArticleListAdapter(Context context, ListView listView,
			String artName) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = listView;
		manufacturer = artName;
	}

	/**
	 * Stored as the row's tag; separator rows fill only separator, document rows fill the other
	 * four fields.
	 */
	public static class ViewHolder {
		public TextView separator;
		public TextView title;
		public ImageView imag;
		public ImageButton favImage;
		public ImageButton mail;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		final JSONObject documentObject = items.get(position);

		if (documentObject.has("section")) {
			view = mInflater.inflate(R.layout.separator_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.separator = (TextView) view.findViewById(R.id.separator_tv);
			try {
				// A section value that reads as the text "null" is labelled "NA".
				if (documentObject.getString("section").equals("null"))
					holder.separator.setText("NA");
				else
					holder.separator.setText(documentObject.getString("section"));
			} catch (JSONException e) {
				Log.d("LP",
						"ArticleListAdapter getView() separator exception  "
								+ e.toString());
			}
			view.setTag(holder);
		} else {
			view = mInflater.inflate(R.layout.doc_list_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.doc_tv_name);
			holder.imag = (ImageView) view.findViewById(R.id.doc_iv_image);
			holder.favImage = (ImageButton) view
					.findViewById(R.id.doc_but_fav_layout);
			holder.mail = (ImageButton) view.findViewById(R.id.doc_but_mail);

			try {
				holder.title.setText(documentObject.getString("descrip"));
				// doctype_code is compared ignoring case; a missing code or one other than COM,
				// SAV, LEG or TEC leaves the icon as laid out.
				if (documentObject.has("doctype_code") && documentObject.getString("doctype_code").equalsIgnoreCase("COM")) {
					holder.imag.setBackgroundResource(R.drawable.docs_icon_com);
				} else if (documentObject.has("doctype_code") && documentObject.getString("doctype_code").equalsIgnoreCase("SAV")) {
					holder.imag.setBackgroundResource(R.drawable.docs_icon_sav);
				} else if (documentObject.has("doctype_code") && documentObject.getString("doctype_code").equalsIgnoreCase("LEG")) {
					holder.imag.setBackgroundResource(R.drawable.docs_icon_leg);
				} else if (documentObject.has("doctype_code") && documentObject.getString("doctype_code").equalsIgnoreCase("TEC")) {
					holder.imag.setBackgroundResource(R.drawable.docs_icon_tec);
				}
				// Written onto the shared list object, so a later share or favourite of this
				// document carries art_name.
				documentObject.put("art_name", manufacturer);
			} catch (JSONException e) {
				Log.d("LP",
						"ArticleListAdapter getView() document exception  "
								+ e.toString());
			}

			holder.mail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing needs a login; the prompt's login button opens MainActivity's login
					// screen.
					if (!LPApplication.logged) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);

						builder.setTitle(null);
						builder.setMessage("Vous n'êtes pas connecté. Veuillez vous connecter afin de voir les documents.");

						builder.setPositiveButton("Se connecter", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										((MainActivity) mContext)
												.openLogin(null);
									}
								});
						builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						((MainActivity) mContext).shareDocument(documentObject);
					}
				}
			});

			// Kept final so the click handler can swap the icon of this very row.
			final ImageView favImage = holder.favImage;

			favImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles membership and swaps the icon to match the initial choice below,
					// where a favourite shows navbar_icon_fav and a non-favourite
					// navbar_icon_already_fav.
					if (LPApplication.sharedLPApplication
							.isFavorite(documentObject)) {
						LPApplication.sharedLPApplication
								.removeFromFavorites(documentObject);
						favImage.setImageResource(R.drawable.navbar_icon_already_fav);
					} else {
						LPApplication.sharedLPApplication
								.addToFavorites(documentObject);
						favImage.setImageResource(R.drawable.navbar_icon_fav);
					}
				}
			});

			if (LPApplication.sharedLPApplication
					.isFavorite(documentObject))
				holder.favImage.setImageResource(R.drawable.navbar_icon_fav);
			else
				holder.favImage
						.setImageResource(R.drawable.navbar_icon_already_fav);

			view.setTag(holder);
		}

		return view;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are identified by position only.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * The adapter then reads the caller's list directly, so later changes to that list appear
	 * after notifyDataSetChanged, which ArticleFragment calls right after.
	 */
	public void refreshSearch(ArrayList<JSONObject> allItems) {
		items.clear();
		items = allItems;
	}
}
