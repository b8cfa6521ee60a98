/*
 * Hosts a full-size WebView with a horizontal progress bar pinned to its bottom edge. The bar
 * tracks loading and hides at 99 percent or more. setElemento either loads the element's URL
 * directly or, for a ".zip" URL, downloads the archive. It then extracts the archive once into a
 * folder beside it and loads that folder's index.html as a file URI. On detach the WebView's cache
 * and history are cleared, and the WebView is destroyed and dropped.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telrofen.datos.modelo.Elemento;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class VistaWebEmbed extends RelativeLayout {

	private WebView vistaWeb;
	
	private ProgressBar vistaProgreso;

	public VistaWebEmbed(Context context) {
		super(context);

		vistaWeb = new WebView(context);
		vistaWeb.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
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
		
		vistaWeb.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Every navigation is loaded inside this same WebView, and returning true stops the system
		// from handing it elsewhere.
		vistaWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView vistaWeb, String url) {
				vistaWeb.loadUrl(url);
				return true;
			}
		});
		vistaWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// For example, progress 40 shows the bar at 40, while 99 or 100 hides it.
				if (progress >= 99) {
					vistaProgreso.setVisibility(GONE);
				} else {
					vistaProgreso.setProgress(progress);
					vistaProgreso.setVisibility(VISIBLE);
				}
			}
		});
		addView(vistaWeb);

		vistaProgreso = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		vistaProgreso.setIndeterminate(false);
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bar is added after the WebView, so it draws over the page's bottom edge.
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		vistaProgreso.setLayoutParams(layoutParams);
		addView(vistaProgreso);
	}

	public void setElemento(Elemento e) {		
		// The choice depends only on the URL's suffix.
		if (e.url.endsWith(".zip")) {
			final File zip = e.getPath();
			// The folder name is formed by appending "unzipped" directly to the archive's absolute
			// path, with no separator.
			final File unziped = new File(zip.getAbsolutePath() + "unzipped");
			Descargas.descargar(e.getURL(), e.getPath(), new DescargaListener() {
				
				@Override
				public void exito(URL url) {
					// Extraction runs only when the archive exists and the folder does not, so a
					// previous extraction is reused. An IOException is only printed, and the index
					// lookup still runs on whatever was written.
					if (zip.exists() && !unziped.exists()) {
						try {
							unzipElemento(zip, unziped);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Nothing is loaded if index.html is not at the root of the extracted folder.
					File indexHtml = FileUtils.getFile(unziped, "index.html");
					if (indexHtml.exists()) {
						vistaWeb.loadUrl(Uri.fromFile(indexHtml).toString());
					}
				}
			});
		} else {
			vistaWeb.loadUrl(e.url);
		}
	}

	private void unzipElemento(File zippedFile, File destino) throws IOException {
		if (!destino.exists()) {
			destino.mkdir();
		}

		// The trailing separator keeps the prefix check from accepting a sibling path such as
		// "...unzippedX/...".
		String rutaDestino = destino.getCanonicalPath() + File.separator;
		ZipInputStream is = new ZipInputStream(new FileInputStream(zippedFile));
		ZipEntry nextEntry = null;
		while ((nextEntry = is.getNextEntry()) != null) {
			// Entries that would land outside the destination folder are skipped
			if (!FileUtils.getFile(destino, nextEntry.getName()).getCanonicalPath().startsWith(rutaDestino)) {
				is.closeEntry();
				continue;
			}
			if (nextEntry.isDirectory()) {
				File carpeta = FileUtils.getFile(destino, nextEntry.getName());
				carpeta.mkdirs();
			} else {
				File entry = FileUtils.getFile(destino, nextEntry.getName());
				// Parent folders are created first, so a file entry is written even when no
				// directory entry for it came earlier.
				entry.getParentFile().mkdirs();
				FileOutputStream salida = new FileOutputStream(entry);
				try {
					IOUtils.copy(is, salida);
				} finally {
					salida.close();
				}
			}
			is.closeEntry();
		}
		is.close();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (vistaWeb != null) {
			// The WebView is destroyed and nulled here, so this view cannot load content again
			// after being detached.
			vistaWeb.clearCache(true);
			vistaWeb.clearHistory();
			vistaWeb.destroy();
			removeView(vistaWeb);
			vistaWeb = null;
		}
	}

}
