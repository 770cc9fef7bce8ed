// Stand-in for the MibeFen ad-quality SDK's listener of blocked ads.
package com.mibefen.sdk.engine.listeners;

public interface AdIncidentListener {
    void onAdIncident(AdIncidentInfo info);
}
