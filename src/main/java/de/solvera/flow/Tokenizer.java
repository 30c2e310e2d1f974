/*
 * Turns flow text into a list of typed tokens, each with its start position. tokenize walks the
 * text with one reusable Matcher. At each position it first skips whitespace and then tries the
 * patterns in order, and the first one that matches decides the type. Each call clears the list,
 * and getTokens returns that same list, so an earlier result does not survive a later call.
 */
package de.solvera.flow;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a flow definition into tokens. Whitespace between tokens is skipped.
 */
public final class Tokenizer {

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * PATTERNS and TYPES are parallel arrays, matched by index. Identifiers must start with a
     * letter, so a run of digits always goes to the digit pattern.
     */
    private static final Pattern[] PATTERNS = {
            Pattern.compile("@"),
            Pattern.compile("-->"),
            Pattern.compile("\\d+"),
            Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*"),
            Pattern.compile("\"[^\"]*\""),
            Pattern.compile("#[^\\n]*")
    };
    private static final Token.Type[] TYPES = {
            Token.Type.AT, Token.Type.ARROW, Token.Type.ID, Token.Type.VARIABLE, Token.Type.STRING, Token.Type.COMMENT
    };

    private final boolean dropComments;
    private final LinkedList<Token> tokens = new LinkedList<Token>();

    private Tokenizer(boolean dropComments) {
        this.dropComments = dropComments;
    }

    /**
     * @param dropComments true leaves comments out of the tokens, false keeps them as COMMENT
     */
    public static Tokenizer createTokenizer(boolean dropComments) {
        return new Tokenizer(dropComments);
    }

    public void tokenize(String text) {
        tokens.clear();
        Matcher matcher = WHITESPACE.matcher(text);
        int pos = 0;
        while (pos < text.length()) {
            matcher.usePattern(WHITESPACE).region(pos, text.length());
            if (matcher.lookingAt()) {
                pos = matcher.end();
                continue;
            }
            int i = 0;
            // lookingAt matches only at the region start. If no pattern matches, i reaches
            // PATTERNS.length and the exception names the character at that position.
            while (i < PATTERNS.length && !matcher.usePattern(PATTERNS[i]).lookingAt()) {
                i++;
            }
            if (i == PATTERNS.length) {
                throw new ParserException(String.format("Unexpected character '%c' at position %d", text.charAt(pos), pos));
            }
            if (TYPES[i] != Token.Type.COMMENT || !dropComments) {
                tokens.add(new Token(TYPES[i], matcher.group(), pos));
            }
            pos = matcher.end();
        }
    }

    public LinkedList<Token> getTokens() {
        return tokens;
    }
}
