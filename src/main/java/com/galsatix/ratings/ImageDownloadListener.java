package com.galsatix.ratings;

/*
 * Interface for listener
 */
public interface ImageDownloadListener {
	/**
	 * Called on the main thread with true if the image was fetched and saved.
	 */
	public void onCompleted( boolean isSuccessfully );
}
