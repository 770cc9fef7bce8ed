/*
 * Declares a single callback, adLoaded, for objects implementing this delegate.
 */
package com.galsatix.mahjongvillage;

interface AdsHelperDelegate {
    void adLoaded();
}
