package com.melnolia.ramdevpirniaarti.ramdevpirwallpapers.ramdevpirringtone.ramdevpir;

/**
 * One track of a playlist. url is a raw sound's name or a URI; path is a local copy, if any.
 */
public class AudioItem {
    public String id = "";
    public String title = "";
    public String url = "";
    public String path = "";
}
