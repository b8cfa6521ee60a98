/*
 * Download callback: exito must be implemented, fracaso does nothing unless overridden, and the
 * constructor flag (false by default) makes Descargas deliver both on the main thread.
 */
package com.telrofen.web;

import java.net.URL;

public abstract class DescargaListener {
	private final boolean responderEnUIThread;

	public abstract void exito(URL fuente);

	public DescargaListener() {
		this(false);
	}

	public DescargaListener(boolean responderEnUIThread) {
		this.responderEnUIThread = responderEnUIThread;
	}

	public void fracaso(URL fuente, String motivo) {

	}

	public boolean isResponderEnUIThread() {
		return responderEnUIThread;
	}
}
