/*
 * Immutable token pairing a type with its matched text and position; Parser reads these in order,
 * skips COMMENT ones and creates END with position -1.
 */
package de.solvera.flow;

/**
 * An instance of this class represents a flow token
 */
public class Token {

    public final Type type;
    public final String sequence;
    public final int pos;

    public Token(Type token, String sequence, int pos) {
        this.type = token;
        this.sequence = sequence;
        this.pos = pos;
    }

    @Override
    public String toString() {
        return String.format("token: %s, sequence: '%s', pos: %d", type, sequence, pos);
    }

    public enum Type {
        AT, ARROW, ID, VARIABLE, STRING, END, COMMENT
    }
}
