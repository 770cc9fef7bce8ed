/*
 * Callback telling whether a user's image download succeeded, with that user's id.
 */
package com.galsatix.tournaments_sfs.utils;

/*
 * Interface for listener
 */
public interface UserImageDownloadListener {
    public void onCompleted(boolean isSuccessfully, String userId);
}
