/*
 * Backs a ListView with a list of JSON article records and fills each row's text fields and
 * section-coloured backgrounds from the record's keys. Rows are recycled through ViewHolder
 * objects kept in each row's tag. Each bind clears the row's image and tags it with the current
 * position before any thumbnail download starts. AsyncImageLoader fetches the thumbnail off the UI
 * thread and applies it only if the list still shows that position in that row. refreshSearch
 * swaps in a shallow copy of a new record list and sends no change notification itself.
 */
package com.sellator.docs.tabs.favorites;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellator.docs.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Custom List adapter showing favorite articles
 */
public class FavoriteArticlesListAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * List whose visible range onPostExecute checks to decide whether a finished download still
	 * belongs on screen.
	 */
	protected ListView mListView;
	/**
	 * One record per row, indexed by adapter position; refreshSearch replaces the whole list.
	 */
	protected ArrayList<JSONObject> items = new ArrayList<JSONObject>();
	
	/**
	 * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder{
		public TextView title;
		public TextView manufacturer;
		public TextView code;
		public TextView catalogue;
		public TextView page;
		public ImageView ivCode;
		public ImageView ivCatalogue;
		public ImageView imag;
	}
	
	public FavoriteArticlesListAdapter(Context context, ListView lv){
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListView = lv;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// With no view to recycle, a row is inflated without a parent and its holder is built
		// once; otherwise the holder comes back from the tag.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.article_list_item, null);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.artcell_tv_title);
			holder.manufacturer = (TextView) convertView.findViewById(R.id.artcell_tv_manufacturer);
			holder.code = (TextView) convertView.findViewById(R.id.artcell_tv_code_number);
			holder.catalogue = (TextView) convertView.findViewById(R.id.artcell_tv_catalogue_txt);
			holder.page = (TextView) convertView.findViewById(R.id.artcell_tv_catalogue_number);
			holder.ivCode = (ImageView) convertView.findViewById(R.id.artcell_iv_code);
			holder.ivCatalogue = (ImageView) convertView.findViewById(R.id.artcell_iv_catalogue);
			holder.imag = (ImageView) convertView.findViewById(R.id.artcell_iv_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();			
		}
		// A recycled row still shows its previous bitmap, so it is cleared, and the new position
		// tag is what AsyncImageLoader compares once its download finishes.
		holder.imag.setImageBitmap(null);
		holder.imag.setTag(position);
		JSONObject artObj = items.get(position);
		try {
			// An empty value, or the text "null" (also what getString returns for a JSON null),
			// means no photo; any other value is appended to a fixed thumbnail path and loaded
			// asynchronously.
			if(artObj.getString("nf_photo").equals("null") || artObj.getString("nf_photo").equals("")){
				holder.imag.setImageBitmap(null);
			}
			else {
				Log.d("LP", "IMAGE WILL LOAD: >" + artObj.getString("nf_photo") + "<");
				new AsyncImageLoader(position, holder).execute("http://docs.example/nf_photo/vignette/" + artObj.getString("nf_photo"));
			}
			holder.title.setText(artObj.getString("nm"));
			// The manufacturer name comes from the nested marq_content object; a missing key
			// throws, which skips every field after it in this row.
			holder.manufacturer.setText(artObj.getJSONObject("marq_content").getString("nm"));
			holder.code.setText(artObj.getString("cd"));
			holder.page.setText(artObj.getString("pg"));
			
			String cat_sect = artObj.getString("sect");
			
			holder.catalogue.setText(cat_sect); // catalogue text
			
			// Letters A to G each pick matching code and catalogue backgrounds; the comparison is
			// case-sensitive, so "b" or an empty section falls to the default background with a
			// white catalogue box.
			if(cat_sect.equals("A")){ // catalogue
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_a);
				holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_a);
			}
			else if(cat_sect.equals("B")){
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_b);
				holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_b);
			}
			else if(cat_sect.equals("C")){
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_c);
				holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_c);
			}
			else if(cat_sect.equals("D")){
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_d);
				holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_d);
			}
			else if(cat_sect.equals("E")){
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_e);
				holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_e);
			}
			else if(cat_sect.equals("F")){
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_f);
				holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_f);
			}
			else if(cat_sect.equals("G")){
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_g);
				holder.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_g);
			}
			else{
				holder.ivCode.setBackgroundResource(R.drawable.cell_code_container_default);
				holder.ivCatalogue.setBackgroundColor(Color.WHITE);
			}
		}
		catch(Exception e){
			// Failures are only logged, so the row is still returned, filled up to the step that
			// threw.
			Log.d("LP", "FavoriteArticlesListAdapter getView() exception  " + e.toString());
		}
		return convertView;
	}
	
	/**
	 * One task per bind that needs a thumbnail; position and holder are captured when the task is
	 * created and checked when it ends.
	 */
	public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap>{
		public int position;
		public ViewHolder holder;
		
		public AsyncImageLoader(int position, ViewHolder holder){
			this.position = position;
			this.holder = holder;
		}
		
		/**
		 * A new HTTP client is created per call and fetches relativeUrl[0], the full thumbnail
		 * URL; protocol or I/O failures are printed and leave the result null.
		 */
		protected Bitmap doInBackground(String... relativeUrl) {
            Bitmap bitmap = null;
            
            HttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpGet httpGet = new HttpGet(relativeUrl[0]);

            try {
                HttpResponse response = httpClient.execute(httpGet, localContext);
                Log.d("LP", "IMAGE LOADING: " + response.getEntity().getContentLength());
                // decodeStream yields null when the body is not a decodable image, which
                // onPostExecute then ignores.
                bitmap = BitmapFactory.decodeStream(response.getEntity().getContent(), null, null);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This runs after a caught failure as well, so the client's connections are released
            // before returning.
            httpClient.getConnectionManager().shutdown();

            return bitmap;
		}
		
		/**
		 * Runs on the UI thread. The range check uses the adapter position captured when the
		 * download started, and the image view's tag the position its row shows now.
		 */
		protected void onPostExecute(Bitmap result) {
			// A null result leaves the image cleared by getView.
			if(result != null){
				// only set the bitmap if the cell is still visible and still shows this position
				if( (position >= mListView.getFirstVisiblePosition()) && 
				    (position <= mListView.getLastVisiblePosition()) && holder.imag.getTag().equals(position))
				{
					// Example: a load for position 12 finishing after the row was rebound to
					// position 30 fails the tag check and is dropped.
					holder.imag.setImageBitmap(result);
				}
			}
			
		}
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
