/*
 * Serializable bundle of app settings with built-in defaults: video bit rates per quality level, a
 * minimum version, audio encoder settings, server address parts, per-language sticker URL lists,
 * and a mirror flag. The constructor and field initializers fill the defaults, and plain getters
 * and setters read or replace each value. Getters hand out the stored lists and map themselves
 * rather than copies, so a caller that edits them changes this config.
 */
package com.valtaro.android.vlive.cloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudConfig implements Serializable {

    private int minVersion;

    /**
     * Ordered by quality level: UserSettings.getBitRate reads entry i for quality i, so it pairs
     * with resolution i in UserSettings.getVideoResolution. The list needs at least as many
     * entries as there are quality levels.
     */
    private List<Integer> bitRates = new ArrayList<>();

    /**
     * Built and filled in the constructor, so it is non-null unless setAudioSettings replaces it
     * with null.
     */
    private AudioSettings audioSettings;

    private boolean highprofile;

    /**
     * Defaults for the server address parts; setServerDomain, setServerPath and setServerIp
     * replace them.
     */
    private String serverDomain = "https://api.example";
    private String serverPath = "/default/CheckInvitationCodeV1";
    private String serverIp = "";

    /**
     * Keyed by a language's display name, with each value an ordered list of sticker media URLs.
     */
    private Map<String,List<String>> stickers =  new HashMap<>();

    private boolean mirror;

    /**
     * Fills the defaults that field initializers do not: three bit rates, high profile on, minimum
     * version 1, two sticker lists, audio settings, and mirroring off.
     */
    public CloudConfig(){
        // The three values are about 1.2, 1.8 and 2.5 times 1024 * 1024, e.g. 2.5 * 1048576 =
        // 2621440, rising with quality level 0, 1 and 2.
        bitRates.add(1258291);
        bitRates.add(1887436);
        bitRates.add(2621440);

        highprofile = true;
        minVersion = 1;

        // Nine png entries followed by fifteen mp4 entries, 24 in total; the same order is kept in
        // the second list.
        ArrayList<String> stickersEn = new ArrayList<String>();
        stickersEn.add("http://cdn.example/featured_stickers/en/png/1.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/2.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/3.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/4.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/5.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/6.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/7.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/8.png");
        stickersEn.add("http://cdn.example/featured_stickers/en/png/9.png");

        stickersEn.add("http://cdn.example/featured_stickers/en/gif/1.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/2.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/3.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/4.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/5.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/6.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/7.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/8.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/9.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/10.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/11.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/12.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/13.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/14.mp4");
        stickersEn.add("http://cdn.example/featured_stickers/en/gif/15.mp4");

        ArrayList<String> stickersId = new ArrayList<String>();
        stickersId.add("http://cdn.example/featured_stickers/id/png/1.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/2.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/3.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/4.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/5.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/6.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/7.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/8.png");
        stickersId.add("http://cdn.example/featured_stickers/id/png/9.png");

        stickersId.add("http://cdn.example/featured_stickers/id/gif/1.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/2.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/3.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/4.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/5.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/6.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/7.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/8.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/9.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/10.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/11.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/12.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/13.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/14.mp4");
        stickersId.add("http://cdn.example/featured_stickers/id/gif/15.mp4");

        // Keys are distinct, so neither put replaces the other; the map ends with exactly two
        // languages.
        stickers.put("English",stickersEn);
        stickers.put("Bahasa Indonesia",stickersId);

        // A fresh AudioSettings has all ints zero and both flags false, so each field that should
        // differ is set here.
        audioSettings = new AudioSettings();
        audioSettings.setAacProfile(0);
        // 96 * 1024 = 98304.
        audioSettings.setBitrate(96 * 1024);

        // The gain-control mode is stored as 1 even though gain control itself is switched off.
        audioSettings.setAgcMode(1);
        audioSettings.setAgc(false);

        // Noise suppression is on, with mode 2.
        audioSettings.setNs(true);
        audioSettings.setNsMode(2);

        audioSettings.setSampleRate(32000);
        mirror = false;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    /**
     * Returns the live list, which UserSettings.getBitRate keeps as its own cache on first use.
     */
    public List<Integer> getBitRates() {
        return bitRates;
    }

    /**
     * Stores the given reference as is. A list set after UserSettings has cached the old one is
     * not seen by that class.
     */
    public void setBitRates(List<Integer> bitRates) {
        this.bitRates = bitRates;
    }

    public AudioSettings getAudioSettings() {
        return audioSettings;
    }

    public void setAudioSettings(AudioSettings audioSettings) {
        this.audioSettings = audioSettings;
    }

    /**
     * Plain serializable bean of audio encoder values; it has no defaults of its own beyond Java's
     * zero and false.
     */
    public static class AudioSettings implements Serializable{
        private int aacProfile;
        private int bitrate;
        private int agcMode;
        private boolean agc;
        private boolean ns;
        private int nsMode;
        private int sampleRate;

        public int getAacProfile() {
            return aacProfile;
        }

        public void setAacProfile(int aacProfile) {
            this.aacProfile = aacProfile;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getAgcMode() {
            return agcMode;
        }

        public void setAgcMode(int agcMode) {
            this.agcMode = agcMode;
        }

        public boolean isAgc() {
            return agc;
        }

        public void setAgc(boolean agc) {
            this.agc = agc;
        }

        public boolean isNs() {
            return ns;
        }

        public void setNs(boolean ns) {
            this.ns = ns;
        }

        public int getNsMode() {
            return nsMode;
        }

        public void setNsMode(int nsMode) {
            this.nsMode = nsMode;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public void setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
        }
    }

    public boolean isHighprofile() {
        return highprofile;
    }

    public void setHighprofile(boolean highprofile) {
        this.highprofile = highprofile;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * Returns the live map, so adding or removing languages through it alters this config.
     */
    public Map<String, List<String>> getStickers() {
        return stickers;
    }

    /**
     * Stores the reference as given; the built-in English and Bahasa Indonesia lists are dropped.
     */
    public void setStickers(Map<String, List<String>> stickers) {
        this.stickers = stickers;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
