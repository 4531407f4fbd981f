package com.GarviNor;

/**
 * The tags of a track's file; a tag the file lacks is null.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackMetadata(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
