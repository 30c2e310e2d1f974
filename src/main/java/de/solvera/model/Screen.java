/*
 * Gson-mapped description of one screen: its texts, its images and the wait settings used by wait
 * screens.
 */
package de.solvera.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Screen implements Serializable {
    private String name;
    private String headline;
    private String subline;
    /**
     * SerializedName binds the snake_case JSON keys to these camelCase fields.
     */
    @SerializedName("wait_subline")
    private String waitSubline;
    @SerializedName("wait_subline_end")
    private String waitSublineEnd;
    /**
     * Read as a plain int; it stays 0 when the JSON has no such key.
     */
    @SerializedName("wait_interval")
    private int waitInterval;
    private List<Image> images;
    private String tracking;
    /**
     * Keeps screen when the JSON has no type, since the class has a no-argument constructor that
     * Gson uses, which runs this initializer.
     */
    private Type type = Type.screen;

    /**
     * Gson matches JSON type strings to these constant names exactly, so they stay lower case.
     */
    public enum Type{screen,manual,wait,dialog,hotline}

    public String getName() {
        return name;
    }

    public String getHeadline() {
        return headline;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getSubline() {
        return subline;
    }

    public String getWaitSublineEnd() {
        return waitSublineEnd;
    }

    public String getWaitSubline() {
        return waitSubline;
    }

    public int getWaitInterval() {
        return waitInterval;
    }

    public String getTracking() {
        return tracking;
    }

    public Type getType() {
        return type;
    }

}
