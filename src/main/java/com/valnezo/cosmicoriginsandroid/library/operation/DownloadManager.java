/*
 * Declares one hook through which a FolioDownload is handed over to be monitored.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

public interface DownloadManager
{
	public void monitor(FolioDownload download);
}
