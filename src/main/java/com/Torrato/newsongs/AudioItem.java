package com.Torrato.newsongs;

/**
 * One playlist entry as the activity hands it on: c its title, d its description, e its file.
 */
final class AudioItem {
	String  c;
	String  d;
	String  e;
}
