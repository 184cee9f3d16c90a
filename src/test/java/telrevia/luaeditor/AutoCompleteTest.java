/*
 * Checks what Enter adds after a line that opens a block or bracket: each case clears the shared
 * editor, types the line and a newline as keystrokes, and compares the whole text and, in the
 * first test, the caret.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AutoCompleteTest extends EditorTest {

	private static void enterAfter(String text) throws Exception {
		setText("");
		type(text + "\n");
	}

	@Test
	public void enterAfterAFunctionIndentsAndAddsEnd() throws Exception {
		enterAfter("function f(a)");
		assertEquals("function f(a)\n\t\nend\n", editor.getAllSourceCode());
		assertEquals(1, editor.currentLine.getLineNumber());
		assertEquals(1, editor.currentLine.caretPosition);
	}

	@Test
	public void enterClosesOnlyWhatIsOpenOutsideStringsAndComments() throws Exception {
		enterAfter("t = {");
		assertEquals("t = {\n\t\n}\n", editor.getAllSourceCode());
		enterAfter("repeat");
		assertEquals("repeat\n\t\nuntil (true)\n", editor.getAllSourceCode());
		enterAfter("if x then y() end");
		// A block that already closes on its own line gets neither an indent nor a closing line.
		assertEquals("if x then y() end\n\n", editor.getAllSourceCode());
		// The brace, then and bracket sit inside a string or after --, so nothing is closed for
		// them.
		enterAfter("s = \"{ then (\" -- do {");
		assertEquals("s = \"{ then (\" -- do {\n\n", editor.getAllSourceCode());
		// Both brackets of f({ are closed in reverse order as "})", and the if's end follows on
		// that same closing line.
		enterAfter("if a then f({");
		assertEquals("if a then f({\n\t\n})end\n", editor.getAllSourceCode());
	}
}
