/*
 * Recursive-descent parser that turns a flow definition string into a graph of State objects and
 * returns the first state defined. Tokens are consumed one at a time through nextToken, which
 * keeps the current lookahead at the head of the token list and skips COMMENT tokens. The grammar
 * is a state header (AT, ID number, VARIABLE screen name) followed by zero or more choices
 * (STRING, ARROW, ID target), then the next state header or the end. For example, AT 1 start
 * STRING Next ARROW 2 AT 2 done gives state 1 with choice Next leading to state 2. Choices are
 * recorded by target id and resolved only after all states are parsed, so forward references work.
 */
package de.solvera.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Parser for automaton graph flow definition.
 */
public final class Parser {

    /**
     * Current lookahead token; it stays at the head of tokens until the next nextToken call pops
     * it.
     */
    private Token nextToken;
    private LinkedList<Token> tokens;
    /**
     * States by id, used both to reject a repeated id and to resolve choice targets at the end.
     */
    private Map<Integer, State> parsedStates;
    private List<Choice> unresolvedChoices;

    public State parse(String flowString) {
        Tokenizer tokenizer = Tokenizer.createTokenizer(false);
        tokenizer.tokenize(flowString);
        LinkedList<Token> tokens = tokenizer.getTokens();
        return parse(tokens);
    }

    private State parse(LinkedList<Token> tokens) {

        // All per-parse state is reset, so one Parser can parse several strings; a null lookahead
        // tells the first nextToken call not to pop anything.
        this.nextToken = null;
        this.tokens = tokens;
        this.parsedStates = new HashMap<Integer, State>();
        this.unresolvedChoices = new ArrayList<Choice>();

        nextToken();
        State startState = parseState();

        // Resolution runs after the whole input is parsed, so a choice may name a state defined
        // before or after it; an id that was never defined fails here.
        for (Choice choice : unresolvedChoices) {
            State state = parsedStates.get(choice.targetStateId);
            if (state == null) {
                throw new ParserException(String.format(
                        "State: %d(%s) is missing choice: %s --> %d",
                        choice.state.getId(),
                        choice.state.getScreenName(),
                        choice.text,
                        choice.targetStateId
                ));
            }
            choice.state.addChoice(choice.text, state);
        }

        // Parsing stops after the last state or choice it recognises; any other leftover token is
        // reported here instead of being ignored.
        if (nextToken.type != Token.Type.END) {
            throw new ParserException("Unexpected symbol %s found", nextToken);
        }

        return startState;
    }

    private State parseState() {
        if (nextToken.type != Token.Type.AT) {
            throw new ParserException("Unexpected symbol: Expected @ but found %s", nextToken);
        }

        nextToken();
        int stateId = parseNumber();
        nextToken();
        String screenName = parseVariable();

        State state = new State(stateId, screenName);
        if (parsedStates.containsKey(stateId)) {
            throw new ParserException("State: " + stateId + " already defined! %s", nextToken);
        }
        parsedStates.put(stateId, state);

        nextToken();
        // A state with no choices may be followed directly by another state header or by the end
        // of input.
        if (nextToken.type == Token.Type.AT) {
            parseState();
        } else if (nextToken.type == Token.Type.END) {
            // done
        } else {
            parseChoice(state);
        }
        return state;
    }

    private int parseNumber() {
        if (nextToken.type != Token.Type.ID) {
            throw new ParserException("Unexpected symbol: Expected number but found %s", nextToken);
        }

        try {
            return Integer.parseInt(nextToken.sequence);
        } catch(NumberFormatException e) {
            throw new ParserException(e.getMessage(), nextToken);
        }
    }

    private String parseVariable() {
        if (nextToken.type != Token.Type.VARIABLE) {
            throw new ParserException("Unexpected symbol: Expected variable but found %s", nextToken);
        }
        return nextToken.sequence;
    }

    private void parseChoice(final State state) {
        if (nextToken.type != Token.Type.STRING) {
            throw new ParserException("Unexpected symbol: Expected choice string but found %s", nextToken);
        }
        // Every double quote is removed, including any inside the text, so the quoted token Go on
        // becomes the key Go on.
        String choiceText = nextToken.sequence.replaceAll("\"", "");

        nextToken();
        if (nextToken.type != Token.Type.ARROW) {
            throw new ParserException("Unexpected symbol: Expected arrow  but found %s", nextToken);
        }

        nextToken();
        int targetStateId = parseNumber();

        Choice choice = new Choice(state, choiceText, targetStateId);
        unresolvedChoices.add(choice);

        nextToken();
        // Further choices of the same state recurse here, and a following AT starts the next
        // state; any other token ends the chain and is checked by the caller.
        if (nextToken.type == Token.Type.STRING) {
            parseChoice(state);
        } else if (nextToken.type == Token.Type.AT) {
            parseState();
        }
    }

    private void nextToken() {
        // The token that was looked at is removed only now, so the parse methods can read
        // nextToken repeatedly before advancing.
        if (nextToken != null) {
            tokens.pop();
        }
        if (tokens.isEmpty()) {
            nextToken = new Token(Token.Type.END, "", -1);
        } else {
            nextToken = tokens.getFirst();
        }
        // Comments are skipped recursively, so a run of several comment tokens never reaches the
        // grammar.
        if (nextToken.type == Token.Type.COMMENT) {
            nextToken();
        }
    }

    private static final class Choice {

        private final State state;
        private final String text;
        private final int targetStateId;

        public Choice(State state, String choiceText, int targetStateId) {
            this.state = state;
            this.text = choiceText;
            this.targetStateId = targetStateId;
        }
    }
}
