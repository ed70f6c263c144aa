/*
 * Binds the flattened history list to three kinds of rows: day headers for objects with a
 * "section" key, article rows for objects with a "docs" key, and document rows for everything
 * else. Each kind inflates its own layout, marks the view with a content description and keeps a
 * holder in the view tag. A recycled view is reused only when its description matches the kind of
 * row being drawn. Article thumbnails are fetched by an AsyncImageLoader started on every bind,
 * which applies the bitmap only if the row still shows the same position. Document rows toggle
 * favorites through the shared application object and share through MainActivity.
 */
package com.sellator.docs.tabs.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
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

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListAdapter extends BaseAdapter {

	/**
	 * Has to be a MainActivity, because the mail button casts it to one.
	 */
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * The adapter's own copy of the rows, set by refreshSearch; getCount and getView read from it.
	 */
	protected ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	/**
	 * AsyncImageLoader uses this to check whether a finished download's position is still on
	 * screen.
	 */
	protected ListView mListView;
	
	public HistoryListAdapter(Context c, ListView l) {
		mContext = c;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = l;
	}
	
	@Override public long getItemId(int position) {
		return 0;
	}

	@Override public Object getItem(int position) {
		return items.get(position);
	}

	@Override public int getCount() {
		return items.size();
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {

        // The row kind is chosen by key. "section" takes precedence over "docs", and an object
        // with neither is drawn as a document.
        final JSONObject itemObject = items.get(position);

		if(itemObject.has("section")){
			SeparatorViewHolder holder;
			// Reuses the view only if it was inflated for a header row; a view of another kind is
			// replaced by a freshly inflated one.
			if (convertView != null && convertView.getContentDescription().equals("separator")) {
				holder = (SeparatorViewHolder) convertView.getTag();
			}else {
				convertView = mInflater.inflate(R.layout.separator_list_item, null);
				convertView.setContentDescription("separator");
				
				holder = new SeparatorViewHolder();
				holder.separator = (TextView) convertView.findViewById(R.id.separator_tv);
				
				convertView.setTag(holder);
			}
			try {
				holder.separator.setText(itemObject.getString("section"));
			}catch (JSONException e) {
				Log.d("LP","HistoryListAdapter getView() Separator exception  "+e.toString());
			}
		}else if(itemObject.has("docs")){  //Article
			
			
			ArticleViewHolder holder;	
            if (convertView != null && convertView.getContentDescription().equals("article")) {//avoid to recycle cell notation
            	holder = (ArticleViewHolder) convertView.getTag();
            }else {
                convertView = mInflater.inflate(R.layout.article_list_item, null);
                convertView.setContentDescription("article");
                
                holder = new ArticleViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.artcell_tv_title);
                holder.manufacturer = (TextView)convertView.findViewById(R.id.artcell_tv_manufacturer);
                holder.code = (TextView)convertView.findViewById(R.id.artcell_tv_code_number);
                holder.catalogue = (TextView)convertView.findViewById(R.id.artcell_tv_catalogue_txt);
                holder.page = (TextView)convertView.findViewById(R.id.artcell_tv_catalogue_number);
                holder.ivCode = (ImageView)convertView.findViewById(R.id.artcell_iv_code);
                holder.ivCatalogue = (ImageView)convertView.findViewById(R.id.artcell_iv_catalogue);
                holder.imag = (ImageView)convertView.findViewById(R.id.artcell_iv_image);

                
				convertView.setTag(holder);
			}

            // Clears the recycled row's old thumbnail and tags the image view with this position.
            // onPostExecute compares against that tag to decide whether a late download still
            // belongs to this row.
            holder.imag.setImageBitmap(null);
            holder.imag.setTag(position);

            try{
                // An nf_photo that is empty or the text "null" means no thumbnail. Otherwise a new
                // download starts on every bind, so scrolling back to a row fetches its image
                // again.
                if (!itemObject.getString("nf_photo").equals("null")&&!itemObject.getString("nf_photo").equals("")){
                    Log.d("LP","IMAGE WILL LOAD: >"+itemObject.getString("nf_photo")+"<");
                    new AsyncImageLoader(position,holder).execute("http://docs.example/nf_photo/vignette/"+itemObject.getString("nf_photo"));
                }else{
                    holder.imag.setImageBitmap(null);
                }

                // A missing field throws and skips every setter after it, so those fields keep the
                // recycled row's values. For example, a missing marq_content leaves code, page,
                // catalogue and the section backgrounds as they were.
                holder.title.setText(itemObject.getString("nm"));
                holder.manufacturer.setText(itemObject.getJSONObject("marq_content").getString("nm"));
                holder.code.setText(itemObject.getString("cd"));
                holder.page.setText(itemObject.getString("pg"));
                String sect = itemObject.getString("sect");
                holder.catalogue.setText(sect);

                    // Section letters A through G select matching container backgrounds, compared
                    // case-sensitively. Any other value, lower-case letters included, gets the
                    // default code background and a white catalogue background.
                    if (sect.equals("A")){
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_a);
                        holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_a);
                    }else if(sect.equals("B")){
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_b);
                        holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_b);
                    }else if(sect.equals("C")){
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_c);
                        holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_c);
                    }else if(sect.equals("D")){
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_d);
                        holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_d);
                    }else if(sect.equals("E")){
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_e);
                        holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_e);
                    }else if(sect.equals("F")){
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_f);
                        holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_f);
                    }else if(sect.equals("G")){
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_g);
                        holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_g);
                    }else{
                        holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_default);
                        holder.ivCatalogue.setBackgroundColor(Color.WHITE);
                    }

                }catch (Exception e){
                Log.d("LP","HistoryListAdapter getView() Article exception  "+e.toString());
            }
        }else{ //Document
			DocumentViewHolder holder;
			if (convertView != null && convertView.getContentDescription().equals("document")) {
				holder = (DocumentViewHolder) convertView.getTag();
			}else {
				convertView = mInflater.inflate(R.layout.doc_list_item_manuf, null);
				convertView.setContentDescription("document");
				
				holder = new DocumentViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.doc_tv_name);
				holder.manuf = (TextView) convertView.findViewById(R.id.doc_tv_manufact);
				holder.imag = (ImageView) convertView.findViewById(R.id.doc_iv_image);
                // The favorite and mail buttons are re-wired on every bind below.
                holder.fav = (ImageButton) convertView.findViewById(R.id.doc_but_fav_layout);
                holder.mail = (ImageButton) convertView.findViewById(R.id.doc_but_mail);

				convertView.setTag(holder);
			}

            try {
				holder.title.setText(itemObject.getString("descrip"));
				holder.manuf.setText(itemObject.getString("art_name"));
				
				// Type codes are compared ignoring case. A missing or unknown code leaves the icon
				// without background, as in a fresh row.
				if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("COM")){
					holder.imag.setBackgroundResource(R.drawable.docs_icon_com);
				}else if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("SAV")){
					holder.imag.setBackgroundResource(R.drawable.docs_icon_sav);
				}else if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("LEG")){
					holder.imag.setBackgroundResource(R.drawable.docs_icon_leg);
				}else if(itemObject.has("doctype_code") && itemObject.getString("doctype_code").equalsIgnoreCase("TEC")){
					holder.imag.setBackgroundResource(R.drawable.docs_icon_tec);
				}else{
					holder.imag.setBackgroundResource(0);
				}
				
			}catch (JSONException e) {
				Log.d("LP","HistoryListAdapter getView() Document exception  "+e.toString());
			}
            // Copied into a final local so the click listener can update this row's icon.
            final ImageButton favButton = holder.fav;
            // The icon reflects isFavorite as it was at bind time. The listener re-checks the
            // state on each tap, so the toggle follows the stored state rather than the icon.
            if(LPApplication.sharedLPApplication.isFavorite(itemObject)){
                holder.fav.setImageResource(R.drawable.navbar_icon_fav);
            }else {
                holder.fav.setImageResource(R.drawable.navbar_icon_already_fav);
            }

            // Listeners are replaced on every bind, so a recycled button acts on the item now
            // shown and not on the one it was first bound to.
            holder.fav.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if(LPApplication.sharedLPApplication.isFavorite(itemObject)){

                        LPApplication.sharedLPApplication.removeFromFavorites(itemObject);
                        favButton.setImageResource(R.drawable.navbar_icon_already_fav);

                    }else{

                        LPApplication.sharedLPApplication.addToFavorites(itemObject);
                        favButton.setImageResource(R.drawable.navbar_icon_fav);

                    }
                }
            });

            // Sharing goes through the host activity, which relies on mContext being a
            // MainActivity.
            holder.mail.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    ((MainActivity) mContext).shareDocument(itemObject);

                }
            });
		}
		
		return convertView;
	}
	
	/**
	 * Replaces items with a shallow copy of allItems. The list is new but the JSONObjects are
	 * shared, so edits to an entry show in both lists, while adding or removing rows in allItems
	 * does not. The clear only empties the previous copy.
	 */
	public void refreshSearch(ArrayList<JSONObject> allItems) {
		items.clear();
		items = (ArrayList<JSONObject>) allItems.clone();	
	}
	
	/**
	 * Child views of a document row, looked up once when its layout is inflated and reused on
	 * later binds.
	 */
	public static class DocumentViewHolder {
		public TextView title;
		public TextView manuf;
		public ImageView imag;
        public ImageButton fav;
        public ImageButton mail;
	}

    /**
     * Child views of an article row, looked up once per inflated layout.
     */
    public static class ArticleViewHolder {
        public TextView title;
        public TextView manufacturer;
        public TextView code;
        public TextView catalogue;
        public TextView page;
        public ImageView imag;
        public ImageView ivCode;
        public ImageView ivCatalogue;
    }
	
	/**
	 * Holds the day label of a header row.
	 */
	public static class SeparatorViewHolder {
		public TextView separator;
	}

    /**
     * Downloads one thumbnail off the UI thread. The holder and position are captured at bind time
     * so the result can be checked against the row's state when it arrives.
     */
    public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

        public ArticleViewHolder holder;
        public int position;

        public AsyncImageLoader(int i,ArticleViewHolder h){
            holder = h;
            position = i;
        }

        /**
         * Returns null on any HTTP or I/O failure, or when the response body does not decode as an
         * image. The connection manager is shut down in either case.
         */
        protected Bitmap doInBackground(String... params) {
            Bitmap bImg = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpGet httpGet = new HttpGet(params[0]);
            try {
                HttpResponse response = httpClient.execute(
                        httpGet, localContext);
                bImg = BitmapFactory.decodeStream(response.getEntity()
                        .getContent(), null, null);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpClient.getConnectionManager().shutdown();
            return bImg;
        }

        /**
         * Runs on the UI thread. Example: a row bound for position 3 is rebound for position 12
         * before the download ends. Its tag is now 12, so the bitmap for 3 is dropped even though
         * 3 falls in the visible range.
         */
        protected void onPostExecute(Bitmap result) {
            if(result!=null){
                // Results for positions no longer on screen, or whose row now shows another
                // position, are dropped.
                if(position>=mListView.getFirstVisiblePosition() && position<=mListView.getLastVisiblePosition() && holder.imag.getTag().equals(position)){
                    holder.imag.setImageBitmap(result);
                }
            }
        }
    }
}
