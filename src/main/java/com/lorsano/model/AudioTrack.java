package com.lorsano.model;

public class AudioTrack {
    /** The track's index in the player's track list. */
    public int id;
    public String info;
    public boolean isSelected;

    public AudioTrack(int id, String info) {
        this(id, info, false);
    }

    public AudioTrack(int id, String info, boolean isSelected) {
        this.id = id;
        this.info = info;
        this.isSelected = isSelected;
    }
}
