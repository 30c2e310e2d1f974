/*
 * Serializable text and image name for one picture on a screen, with a way to resolve its file
 * path.
 */
package de.solvera.model;

import android.content.Context;

import de.solvera.util.Prefs;

import java.io.File;
import java.io.Serializable;

public class Image implements Serializable {
    private String name;
    private String headline;
    private String subline;

    public String getName() {
        return name;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSubline() {
        return subline;
    }

    public String getImagePath(Context _context, Device _device) {
        // Names starting with "common" resolve to the app files directory, e.g.
        // filesDir/common_arrow.png; any other name goes to the folder for the device's base
        // image.
        return (getName().startsWith("common") ? _context.getFilesDir().getPath() : Prefs.getImagesForDeviceFolder(_context, _device.getBaseImage())) + File.separator + getName();
    }

}
