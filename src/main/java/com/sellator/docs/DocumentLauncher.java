/*
 * Opens a document record as a PDF. loadDoc reads the record's id and file name and opens the
 * local copy when both the saved record and the file exist. Otherwise it downloads the file on an
 * AsyncTask and then opens it. download is a static blocking helper that MainActivity also reuses,
 * and openDoc hands the file to whatever app views PDFs.
 */
package com.sellator.docs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a document's PDF with a viewer, downloading it once into leFroidDir first.
 */
public class DocumentLauncher {

    private final Activity mActivity;

    public DocumentLauncher(Activity activity) {
        mActivity = activity;
    }

    public void loadDoc(final JSONObject doc) {
        final LPApplication app = LPApplication.sharedLPApplication;
        final String docId, nfDoc;
        // Both keys are required; a record missing either one is logged and ignored, and nothing
        // is downloaded.
        try {
            docId = doc.getString("ct");
            nfDoc = doc.getString("nf_doc");
        } catch (JSONException e) {
            Log.d("LP", "DocumentLauncher loadDoc() exception: " + e.toString());
            return;
        }
        final File file = new File(app.getDocumentById(docId));
        // Both checks are needed: a saved record is not enough if its file was removed, and a file
        // alone is not enough if its record was never saved, since here the record is saved only
        // after a completed download.
        if (app.existsDocument(docId) && file.exists()) {
            openDoc(file);
            return;
        }

        class DownloadTask extends AsyncTask<String, Void, Boolean> {
            @Override
            protected Boolean doInBackground(String... urls) {
                // Runs off the UI thread, so the blocking network read is allowed here.
                return download(urls[0], file);
            }

            @Override
            protected void onPostExecute(Boolean downloaded) {
                // onPostExecute runs on the UI thread. On failure the partly written file is
                // deleted, so the exists() check above cannot mistake it for a complete copy.
                if (downloaded) {
                    app.saveDocument(doc);
                    openDoc(file);
                } else {
                    file.delete();
                    Toast.makeText(mActivity, R.string.error_internet_not_available, Toast.LENGTH_SHORT).show();
                }
            }
        }
        new DownloadTask().execute(LPApplication.WEB_LINK + "/nf_doc/" + nfDoc);
    }

    /**
     * Saves the body of a GET on url into file; false when the server or the network fails.
     */
    @SuppressWarnings("deprecation")
    public static boolean download(String url, File file) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            // Any status other than 200 returns false before the output file is opened, so no file
            // is created in that case.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }
            InputStream in = response.getEntity().getContent();
            OutputStream out = new FileOutputStream(file);
            ByteStreams.copy(in, out);
            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            Log.d("LP", "DocumentLauncher download() exception: " + e.toString());
            return false;
        }
    }

    private void openDoc(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.toast_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
