/*
 * Carries a parse error message, either passed as given or formatted from a template and a token.
 */
package de.solvera.flow;

/**
 * Raised for a flow definition that cannot be tokenized or parsed.
 */
public class ParserException extends RuntimeException {

    public ParserException(String message) {
        super(message);
    }

    /**
     * @param format a format with one %s, filled with the token
     */
    public ParserException(String format, Token token) {
        super(String.format(format, token));
    }
}
