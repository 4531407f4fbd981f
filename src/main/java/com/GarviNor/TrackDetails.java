package com.GarviNor;

/**
 * What TrackDetailsLoader found at a track's location.
 */
final class TrackDetails {
    /** The readable local file at the location, or null when the location is not a local file. */
    final String localPath;

    TrackDetails(String localPath) {
        this.localPath = localPath;
    }
}
