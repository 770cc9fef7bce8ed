package com.galsatix.ratings;

/*
 * Interface for listeners 
 */



public interface LeaderBoardListener {
	/**
	 * Network results arrive on Timer threads; image-list completion arrives on the main thread.
	 */
	public void onSuccess();
	public void onFailure();
}
