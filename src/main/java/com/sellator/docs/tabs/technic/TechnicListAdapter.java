/*
 * Feeds a ListView with article rows read from a database cursor, each row showing title,
 * manufacturer, code, catalogue section and page, plus a thumbnail downloaded over HTTP. The
 * cursor arrives through refreshSearch, and getCount and getView read it from then on. getView
 * fills the text at once and starts an AsyncImageLoader for each row that names a photo. The
 * loader downloads and decodes on a background thread, then in onPostExecute compares its position
 * with the ListView's visible range and with the position tag getView left on the ImageView.
 */
package com.sellator.docs.tabs.technic;

import android.content.Context;
import android.database.Cursor;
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

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class TechnicListAdapter extends BaseAdapter {
    /**
     * Cursor swapped in by refreshSearch; while it is null getCount reports 0, so the list never
     * asks for a row.
     */
    protected Cursor c = null;
    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Kept so a finished image download can check which positions are currently on screen.
     */
    protected ListView mListView;

    /**
     * Caches one row's child views so a recycled row skips findViewById; it travels as the row
     * view's tag.
     */
    public static class ViewHolder{
        public TextView page, title, manufacturer, code, catalogue;
        public ImageView imag, ivCode, ivCatalogue;
    }

    public TechnicListAdapter(Context ctx, ListView lv){
        mContext = ctx;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = lv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder vh;

        // A null convertView means there is no recycled row to reuse, so a new row is inflated and
        // its holder attached.
        if (v == null) {
            v = mInflater.inflate(R.layout.article_list_item, null);

            vh = new ViewHolder();
            vh.title = (TextView)v.findViewById(R.id.artcell_tv_title);
            vh.manufacturer = (TextView)v.findViewById(R.id.artcell_tv_manufacturer);
            vh.code = (TextView)v.findViewById(R.id.artcell_tv_code_number);
            vh.catalogue = (TextView)v.findViewById(R.id.artcell_tv_catalogue_txt);
            vh.page = (TextView)v.findViewById(R.id.artcell_tv_catalogue_number);
            vh.ivCode = (ImageView)v.findViewById(R.id.artcell_iv_code);
            vh.ivCatalogue = (ImageView)v.findViewById(R.id.artcell_iv_catalogue);
            vh.imag = (ImageView)v.findViewById(R.id.artcell_iv_image);
            v.setTag(vh);
        }
        else {
            vh = (ViewHolder)v.getTag();
        }

        // Clearing first stops a recycled row from showing the previous item's picture while its
        // new one downloads.
        vh.imag.setImageBitmap(null);
        // The boxed position marks which item this ImageView now belongs to; a loader started for
        // an older position sees a different tag and drops its result.
        vh.imag.setTag(position);

        // List positions map one-to-one onto cursor rows, because getCount returns the cursor's
        // row count.
        c.moveToPosition(position);
        try{
            String photo;


            photo = c.getString(c.getColumnIndex("nf_photo"));
            // Both the literal text "null" and an empty string mean the row has no photo.
            if (!photo.equals("null") && !photo.equals("")) {
                Log.d("LP", "IMAGE WILL LOAD: >" + photo + "<");
                // Every getView call starts a fresh download, even for a row that was shown
                // before. The result is applied only if the position is still visible, and still
                // the one this row shows, when it arrives.
                new AsyncImageLoader(position, vh).execute("http://catalog.example/nf_photo/vignette/" + photo);
            }
            else {
                vh.imag.setImageBitmap(null);
            }
            vh.title.setText(c.getString(c.getColumnIndex("nm")));
            vh.manufacturer.setText(c.getString(c.getColumnIndex("marq_nm")));
            vh.code.setText(c.getString(c.getColumnIndex("cd")));
            vh.page.setText(c.getString(c.getColumnIndex("pg")));

            String sect = c.getString(c.getColumnIndex("sect"));
            vh.catalogue.setText(sect);
            // Colour the code and catalogue badges by catalogue section
            if (sect.equals("A")) {
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_a);
                vh.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_a);
            } else if (sect.equals("B")) {
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_b);
                vh.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_b);
            } else if (sect.equals("C")) {
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_c);
                vh.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_c);
            } else if (sect.equals("D")) {
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_d);
                vh.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_d);
            } else if (sect.equals("E")) {
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_e);
                vh.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_e);
            } else if (sect.equals("F")) {
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_f);
                vh.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_f);
            } else if (sect.equals("G")) {
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_g);
                vh.ivCatalogue.setBackgroundResource(R.drawable.cell_catalog_container_g);
            } else {
                // Any section other than A to G, including lower case, gets the default code badge
                // and a plain white catalogue background.
                vh.ivCode.setBackgroundResource(R.drawable.cell_code_container_default);
                vh.ivCatalogue.setBackgroundColor(Color.WHITE);
            }
        }
        catch(Exception e){
            // Any exception while reading columns or comparing the section is logged, and the row
            // is returned with whatever fields were set before it.
            Log.d("LP", "TechnicListAdapter getView() exception  " + e.toString());
        }

        return v;
    }

    /**
     * Captures the row position and holder at creation so the result can be matched against what
     * the row shows when the download ends.
     */
    public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {
        public int position;
        public ViewHolder holder;

        public AsyncImageLoader(int pos, ViewHolder vh) {
            position = pos;
            holder = vh;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            // A new client is built for each download and its connection manager is shut down
            // before returning.
            HttpClient client = new DefaultHttpClient();
            HttpContext context = new BasicHttpContext();
            HttpGet imageGet = new HttpGet(args[0]);
            Log.d("LP", "IMAGE LOADING: " + args[0]);
            try {
                HttpResponse response = client.execute(imageGet, context);
                Log.d("LP", "IMAGE LOADING: " + response.getEntity().getContentLength());
                // decodeStream yields null for data it cannot decode; a null result is then
                // ignored in onPostExecute.
                bitmap = BitmapFactory.decodeStream(response.getEntity().getContent(), null, null);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after success and after either caught exception, so the client's connections
            // are released in both cases.
            client.getConnectionManager().shutdown();
            return bitmap;
        }

        // Only show the image if its row is still on screen and not recycled for another position
        @Override
        protected void onPostExecute(final Bitmap result) {
            if (result != null)
            {
                // Example: a loader for position 12 with rows 10 to 18 visible sets the bitmap
                // only if the tag is still 12; if that row now shows position 20, the tag is 20
                // and the image is dropped.
                if (position >= mListView.getFirstVisiblePosition() && position <= mListView.getLastVisiblePosition()
                        && holder.imag.getTag().equals(position))
                    holder.imag.setImageBitmap(result);
            }
        }
    }


    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Builds a JSON object from the cursor row at this position through the application
        // singleton.
        return LPApplication.sharedLPApplication.getJSONFromCursorPosition(c, position);
    }

    @Override
    public int getCount() {
        return (c == null) ? 0 : c.getCount();
    }

    /**
     * Only replaces the cursor reference; the list picks up the new rows the next time it calls
     * getCount and getView.
     */
    public void refreshSearch(Cursor cur) {
        c = cur;
    }

}
