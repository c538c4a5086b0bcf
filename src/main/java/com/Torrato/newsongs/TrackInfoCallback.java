/*
 * Callback interface that receives one TrackInfo, the tags of a local file.
 */
package com.Torrato.newsongs;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
