package com.Torrato.newsongs;

/**
 * What a stream says of itself: its ICY headers and the StreamTitle of its first metadata block.
 * A field is null when the stream does not say it.
 */
final class StreamMetadata {
	String  stationName;
	String  genre;
	String  streamTitle;
}
