package com.galsatix.ratings;

/*
 * Interface for listeners 
 */



public interface LeaderBoardListener {
	public void onSeccess();
	public void onFailure();
}
