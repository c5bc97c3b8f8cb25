/*
 * Opens an ad's click URL. Before the request, a non-cancelable "Loading..." dialog is shown. The
 * background step follows any HTTP redirects to find the final address. Back on the UI thread,
 * that address is launched with an ACTION_VIEW intent and the hosting activity is finished. The
 * only shared state is adUrl, written by postData on the worker thread and read afterwards by
 * onPostExecute. The click URL goes in as the first execute argument, and any further arguments
 * are ignored.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class AdClickAsyncTask extends AsyncTask<String, Integer, String> {

	private ProgressDialog adProgress;
	@SuppressLint("NewApi") Activity activity;
	private String adUrl;
	
	@SuppressLint("NewApi")
	public AdClickAsyncTask(Activity activity){
		super();
		this.activity = activity;
	}
	@Override
	protected String doInBackground(String... params) {
		if ( params.length > 0 ) {
			postData(params[0]);
		}
		return null;
	}
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (adUrl.indexOf("https://play.google.com/store/apps/") > -1) {
            adUrl = adUrl.replace("https://play.google.com/store/apps/", "market://");
        }
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(adUrl));
		// NEW_TASK starts the opened app or browser in its own task, apart from the activity that
		// is finished a few steps below.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		try {
			if (adProgress != null)
				adProgress.dismiss();
		} catch (Exception e){
			
		}
		activity.finish();
    }
    protected void onPreExecute() {
        adProgress = new ProgressDialog(activity, 0);
        adProgress.setTitle("");
        adProgress.setCancelable(false);
        adProgress.setMessage("Loading...");
        adProgress.show();
    }
    protected void onProgressUpdate(Integer... progress) {}

	public void postData(String url) {
		adUrl = url;
		if (adUrl.indexOf("market://") != 0) {
	        HttpClient httpclient = new DefaultHttpClient();
	        //Get Web Network Connection
	        HttpGet httpGet = new HttpGet(adUrl);
	        try {
	            //Connect Get method execution
	            HttpContext context = new BasicHttpContext();
	            HttpResponse response = httpclient.execute(httpGet, context);
	            //Check for HTTP response
	            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	                throw new IOException(response.getStatusLine().toString());
	            } else {
	                // If the URL makes a redirection and it connects, extract the redirection Url.
	                HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute( ExecutionContext.HTTP_REQUEST);
	                HttpHost currentHost  = (HttpHost)  context.getAttribute( ExecutionContext.HTTP_TARGET_HOST);

	                adUrl = (currentReq.getURI().isAbsolute()) ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());
	            }
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} else {
			return;
		}
	}
}
