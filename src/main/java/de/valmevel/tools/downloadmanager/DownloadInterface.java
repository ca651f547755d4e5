package de.valmevel.tools.downloadmanager;

/**
 * Receives the finished download of a program update.
 *
 */
public interface DownloadInterface {

	/**
	 * Called when the download is complete.
	 * @param filename path of the downloaded file
	 */
	public void startDownload(String filename);
}
