package de.solvera.enums;

/**
 * The FlowStatus contains all possible states of the user in terms of the successflow.
 * It also provides a static method to translate the raw values to a java type
 * with {@link #getValue(String)}.
 */
public enum FlowStatus {

    Start("start"),
    Success("success"),
    Hotline("hotline"),
    Cancel("cancel");

    private String mId;

    private FlowStatus(final String _type) {
        this.mId = _type;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns null for an unknown or null id. Matching is exact and case-sensitive, so "Start"
     * does not match Start.
     */
    public static FlowStatus getValue(final String _id) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].compare(_id)) {
                return values()[i];
            }
        }
        return null;
    }

    /**
     * A null argument yields false.
     */
    public boolean compare(final String _id) {
        return mId.equals(_id);
    }
}
