/*
 * Holds the URL and the optional metadata of one playlist track, built from a JSON object by
 * fromJSON and never changed afterwards.
 */
package app.iro.mobi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of the playlist; only url is required.
 */
public class PlaylistItem {
    private final String url;
    private final String title;
    private final String artist;
    private final String album;
    private final String artwork;

    private PlaylistItem(String url, String title, String artist, String album, String artwork) {
        this.url = url;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artwork = artwork;
    }

    public static PlaylistItem fromJSON(JSONObject json) throws JSONException {
        // getString throws JSONException ("No value for url") when url is absent; each optString
        // gives null for a missing field and the text form of a non-string value, such as "5" for
        // the number 5.
        return new PlaylistItem(json.getString("url"), json.optString("title", null),
                json.optString("artist", null), json.optString("album", null), json.optString("artwork", null));
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtwork() {
        return artwork;
    }
}
