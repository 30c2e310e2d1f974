/*
 * Plain Serializable holder for one device's name, image, id, flow file, family and state tree;
 * devices sort by ascending id.
 */
package de.solvera.model;

import de.solvera.flow.State;

import java.io.Serializable;

public class Device implements Serializable, Comparable {
    private String name;
    private String image;
    private int id;
    private String flow;
    private String family;
    private State state;

    public String getName() {
        return name;
    }


    public String getImage() {
        return image;
    }

    /**
     * Cuts the image name at its last dot, e.g. "phone.png" gives "phone"; a name without a dot
     * makes substring throw.
     */
    public String getBaseImage() {
        return image.substring(0, image.lastIndexOf("."));
    }

    public int getId() {
        return id;
    }

    public String getFlow() {
        return flow;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public String getFamily() {
        return family;
    }

    @Override
    public String toString() {
        // Formats as "(5) Name" for id 5.
        return String.format("(%d) %s",id,name);
    }

    @Override
    public int compareTo(Object another) {
        // Compares ids only and casts the argument to Device; e.g. ids 3 and 7 give -1.
        return Integer.signum(this.getId() - ((Device) another).getId());
    }
}
