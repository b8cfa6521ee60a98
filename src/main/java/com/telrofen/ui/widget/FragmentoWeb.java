/*
 * Hosts a WebView that opens the URL passed in its arguments and keeps every followed link inside
 * that view. The action bar subtitle shows the URL while a page loads and its title once finished,
 * and the menu's actualizando item becomes a spinner during loading; other menu items move back
 * and forward in history. A timed ProgressDialog covers the first seconds after the view is
 * created, and the WebView is cleared and destroyed with the fragment's view.
 */
package com.telrofen.ui.widget;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class FragmentoWeb extends Fragment {

	public static final String EXTRA_URL = "FragmentoWeb.URL";
	private WebView vistaWeb;  
	private MenuItem actualizando;
	private ActionBar actionBar; 
	private ProgressDialog progressDialog;  

	public FragmentoWeb() {
		// Without this the options menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.web_menu, menu);
		actualizando = menu.findItem(R.id.actualizando);
		super.onCreateOptionsMenu(menu, inflater);
	}
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// vistaWeb is null before onCreateView and after onDestroyView or onDetach, so taps then
		// are ignored.
		if(vistaWeb != null){
			if(item.getItemId() == R.id.regresar){
				vistaWeb.goBack();
			}
			if(item.getItemId() == R.id.adelante){
				vistaWeb.goForward(); 
			} 
		} 
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		super.onCreateView(inflater, container, savedInstanceState); 
		// The timed dialog runs on its own; page loading below neither waits for it nor closes it.
		new DialogoPrevio().execute();
		actionBar = getActivity().getActionBar();
		vistaWeb = new WebView(getActivity());
		vistaWeb.requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);
		vistaWeb.setFocusable(true);  
		vistaWeb.getSettings().setUseWideViewPort(true);
		vistaWeb.getSettings().setLoadWithOverviewMode(true);
		vistaWeb.getSettings().setJavaScriptEnabled(true);
		vistaWeb.getSettings().setAllowFileAccess(true);
		vistaWeb.getSettings().setSupportZoom(true);
		vistaWeb.getSettings().setBuiltInZoomControls(true);
		vistaWeb.getSettings().setSupportMultipleWindows(true); 
		vistaWeb.getSettings().setDomStorageEnabled(true); 
		vistaWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		vistaWeb.getSettings().setDisplayZoomControls(false);  
		vistaWeb.setWebChromeClient(new WebChromeClient()); 

		String url = null;
		if(getArguments() != null){
			url = getArguments().getString(EXTRA_URL); 
			if(url != null && !url.startsWith("http")){
				url = "http://".concat(url);
			} 
		} 
		
		vistaWeb.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				if(actionBar != null){
					actionBar.setSubtitle(url);					
				}  
				view.loadUrl(url);
				return true;
			}  
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(actualizando != null){
					actualizando.setActionView(R.layout.action_bar_progress);
				}
			} 
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(view.getTitle() != null){
					if(actionBar != null){
						actionBar.setSubtitle(view.getTitle());
					}
				}
				if(actualizando != null){
					actualizando.setActionView(null);
				}
			} 
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}  
		});
		 
		if(url != null){
			vistaWeb.loadUrl(url);
			if(actionBar != null){
				actionBar.setSubtitle(url);
			}
		}     
		
		return vistaWeb;
	} 

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwarded so the WebView pauses and resumes along with the fragment.
		vistaWeb.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		vistaWeb.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();  
	}

	@Override
	public void onDestroyView() { 
		super.onDestroyView(); 
		// The WebView is emptied and destroyed, and the reference dropped so the null checks
		// elsewhere treat it as gone.
		progressDialog.dismiss();
		vistaWeb.clearCache(true);
		vistaWeb.clearHistory();
		vistaWeb.destroy();
		vistaWeb = null;
	}      

	@Override
	public void onDetach() {
		super.onDetach();
		vistaWeb = null;
	}
	
	private class DialogoPrevio extends AsyncTask<Void, Integer, Void>{
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(Configuracion.getString(R.string.cargando_modulo_web));
			progressDialog.setMessage(Configuracion.getString(R.string.espere));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// wait needs the monitor of this, hence the synchronized block; five waits of 850
				// ms publish 25, 50, 75, 100 and 125, about 4.25 s in all, before onPostExecute
				// closes the dialog.
				synchronized (this) {
					for (int i = 1; i <= 5; i++) {
						this.wait(850);
						publishProgress(i * 25);
					}
				}
			} catch (InterruptedException e) {e.printStackTrace();}
			return null;
		}
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
		}
	}
}
