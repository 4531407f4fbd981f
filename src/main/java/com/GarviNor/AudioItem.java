package com.GarviNor;

/**
 * One track of a playlist.
 */
public class AudioItem {
    final String location;
    /** The last segment of the location. */
    final String fileName;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String location, String title, String description, String trackType) {
        this.location = location;
        this.fileName = location.substring(location.lastIndexOf('/') + 1);
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
