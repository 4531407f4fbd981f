package com.GarviNor;

/**
 * Takes the tags read from a track's file, or null when none could be read.
 */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
