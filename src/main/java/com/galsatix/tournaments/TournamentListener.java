package com.galsatix.tournaments;

/*
 * Interface for listener of a tournament request
 */
public interface TournamentListener {
    /**
     * Neither callback carries data; the request's result must be read elsewhere.
     */
    public void onSuccess();
    public void onFailure();
}
