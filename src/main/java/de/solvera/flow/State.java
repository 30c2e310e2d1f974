package de.solvera.flow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class representing a state of automaton.
 *
 * A state consists of a unique ID and a screen name. Additionally the map with its choices
 * and their statetransitions are stored in here.
 */
public class State implements Serializable {

    /**
     * LinkedHashMap keeps the choices in the order they were added, which is their order in the
     * flow text.
     */
    private Map<String, State> choices = new LinkedHashMap<String, State>();
    private int id;
    private String screenName;

    public State(int id, String screenName) {
        this.id = id;
        this.screenName = screenName;
    }

    public int getId() {
        return id;
    }

    public String getScreenName() {
        return screenName;
    }

    /**
     * The returned view is read-only but reflects later addChoice calls.
     */
    public Map<String, State> getChoices() {
        return Collections.unmodifiableMap(choices);
    }

    /**
     * Reusing the text replaces the target but keeps the choice's original position.
     */
    public void addChoice(String text, State state) {
        choices.put(text, state);
    }

    /**
     * Returns the first choice of the {@link State} instance.
     *
     * @return the first choice per screen.
     */
    public String getFirstChoice() {
        // Returns null when the state has no choices.
        Iterator<String> iterator = choices.keySet().iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Override
    public String toString() {
        return String.format("@%d %s \n", id, screenName);
    }

    /**
     * Recurses into every target, so a state reached by several paths is printed once per path.
     */
    public String toStateTreeString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("@%d %s \n", id, screenName));
        for (String text : choices.keySet()) {
            builder.append(String.format("  %s --> %s\n", text, choices.get(text).getId()));
        }
        Collection<State> values = getChoices().values();
        for (State value : values) {
            builder.append(value.toStateTreeString());
        }
        return builder.toString();
    }

    /**
     * Fields are written by hand, with no default serialization. The order (id, screenName, then
     * key/state pairs) must match readObject exactly.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(this.id);
        out.writeObject(this.screenName);
        for (String key : choices.keySet()) {
            out.writeObject(key);
            // ObjectOutputStream writes a state already in the stream as a back-reference, so
            // shared targets are written only once.
            out.writeObject(choices.get(key));
        }
        // null marks the end of the choices for readObject
        out.writeObject(null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // field initializers do not run on deserialization
        choices = new LinkedHashMap<String, State>();
        this.id = in.readInt();
        this.screenName = (String) in.readObject();
        for (Object text = in.readObject(); text != null; text = in.readObject()) {
            choices.put((String) text, (State) in.readObject());
        }
    }
}
