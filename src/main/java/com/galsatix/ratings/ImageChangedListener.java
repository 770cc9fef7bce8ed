package com.galsatix.ratings;

/*
 * Interface for listener
 */
public interface ImageChangedListener {
	/**
	 * Called on the download's background thread after the new image is saved.
	 */
	public void onChangedImage();
}
