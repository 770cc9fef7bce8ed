package com.galsatix.tournaments;

/*
 * Interface for listener of the user's picture: the picture as Base64, whether it loaded and whether it changed
 */
public interface Base64ImageDownloadListener {
    /**
     * status and changed are separate flags, so a picture can load successfully and still be
     * unchanged.
     */
    public void onCompleted(String img, boolean status, boolean changed);
}
