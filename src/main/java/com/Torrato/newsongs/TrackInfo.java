package com.Torrato.newsongs;

/**
 * The tags of a local file. A field is null when the file has no such tag.
 */
final class TrackInfo {
	String  artist;
	String  album;
	String  year;
}
