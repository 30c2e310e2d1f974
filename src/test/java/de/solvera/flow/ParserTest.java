/*
 * Tests Parser on its own, with no Robolectric runner. One flow text must become linked State
 * objects, and each malformed text must raise a ParserException whose message contains the given
 * part.
 */
package de.solvera.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParserTest {

    @Test
    public void flowTextWithCommentsBecomesLinkedStates() {
        // State 1 points to states 2 and 3 before they are defined, so parse must resolve forward
        // references; the # comment line and the trailing comment are skipped.
        State start = new Parser().parse("# check the cable\n@1 start \"Ja\" --> 2 \"Nein\" --> 3 # two ways\n@2 success\n@3 hotline_call \"Zurück\" --> 2\n");

        assertEquals(1, start.getId());
        assertEquals("start", start.getScreenName());
        assertEquals("Ja", start.getFirstChoice());
        State yes = start.getChoices().get("Ja");
        State no = start.getChoices().get("Nein");
        assertEquals(2, yes.getId());
        assertEquals("success", yes.getScreenName());
        assertTrue(yes.getChoices().isEmpty());
        assertEquals("hotline_call", no.getScreenName());
        // assertSame shows that every choice leading to one id holds the same State object, so the
        // two ways into state 2 meet at one object.
        assertSame(yes, no.getChoices().get("Zurück"));
    }

    @Test
    public void eachKindOfErrorRaisesParserException() {
        assertError("@1 start \"Ja\" --> 2", "is missing choice");
        assertError("1 start", "Expected @ but found token: ID, sequence: '1', pos: 0");
        assertError("@x start", "Expected number");
        assertError("@1 2", "Expected variable");
        assertError("@1 start --> 2", "Expected choice string");
        assertError("@1 start \"Ja\" 2", "Expected arrow");
        assertError("@1 start @1 end", "State: 1 already defined!");
        assertError("@1 start \"Ja\" --> 1 end", "Unexpected symbol token: VARIABLE, sequence: 'end'");
        // An id beyond int range fails with the number-format text, which shows up inside the
        // ParserException message.
        assertError("@99999999999 start", "For input string");
        assertError("@1 start; \"Ja\" --> 1", "Unexpected character ';' at position 8");
    }

    private static void assertError(String flow, String message) {
        try {
            new Parser().parse(flow);
            fail("no ParserException for " + flow);
        } catch (ParserException e) {
            // Only a substring is compared, so a message may carry more detail around the expected
            // part.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
