package com.lanretec.vvm.ui;

import com.lanretec.framework.os.impl.UtilsOS;

/* package */ class InfoBrowserListener implements UtilsOS.EmbeddedBrowserListener {
	final VVMApp.InfoView infoView;
	private final String fileUrl;
	InfoBrowserListener(VVMApp.InfoView infoView, String fileUrl) {
		this.infoView = infoView;
		this.fileUrl = fileUrl;
	}
	public void onEmbeddedBrowserLoadStarted(String url) {
	}

	public void onEmbeddedBrowserLoadFinished(String url) {
	}

	public boolean onEmbeddedBrowserUrl(String url) {
		// Exact string comparison, so the same page with another query or fragment goes to the
		// app.
		if (url.equals(fileUrl)) {
			// the file itself stays in the embedded browser
			return false;
		} else {
			// other URLs are handed to the app
			VVMApp.processUrl(url);
			return true;
		}
	}

	public void onEmbeddedBrowserError(String url) {
	}
}
