/*
 * Presses keys and types characters through the editor's key listener, then checks the text and
 * the caret's line and column.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.Test;

public class KeyboardTest extends EditorTest {

	private static void assertCaret(int line, int col) {
		assertEquals(line, editor.currentLine.getLineNumber());
		assertEquals(col, editor.currentLine.caretPosition);
	}

	@Test
	public void typingEnterBackspaceTabAndDeleteEditAtTheCaret() throws Exception {
		setText("");
		type("ab");
		press(KeyEvent.VK_LEFT, false);
		type("\n");
		assertEquals("a\nb\n", editor.getAllSourceCode());
		assertCaret(1, 0);
		type("\b\t");
		assertEquals("a\tb\n", editor.getAllSourceCode());
		assertCaret(0, 2);
		press(KeyEvent.VK_END, false);
		type("\nc");
		press(KeyEvent.VK_UP, false);
		press(KeyEvent.VK_END, false);
		type("\u007F");
		assertEquals("a\tbc\n", editor.getAllSourceCode());
		assertCaret(0, 3);
	}

	@Test
	public void homeGoesToTheIndentThenToTheLineStart() throws Exception {
		// Home first stops after the two leading tabs at column 2, then goes to column 0, and a
		// third press returns to 2.
		setText("\t\tx = 1");
		press(KeyEvent.VK_HOME, false);
		assertCaret(0, 2);
		press(KeyEvent.VK_HOME, false);
		assertCaret(0, 0);
		press(KeyEvent.VK_HOME, false);
		assertCaret(0, 2);
		press(KeyEvent.VK_END, false);
		// End goes past the two tabs and the five characters of x = 1, to column 7.
		assertCaret(0, 7);
	}

	@Test
	public void upAndDownKeepThePixelColumnAcrossAShorterLine() throws Exception {
		setText("abcdef\nab\nabcdef");
		// From column 6 Left gives 5; Up clamps to the shorter line's end at 2, and the next Up
		// comes back to 5, since the wanted column is kept.
		press(KeyEvent.VK_LEFT, false);
		press(KeyEvent.VK_UP, false);
		assertCaret(1, 2);
		press(KeyEvent.VK_UP, false);
		assertCaret(0, 5);
		press(KeyEvent.VK_DOWN, false);
		press(KeyEvent.VK_DOWN, false);
		assertCaret(2, 5);
		press(KeyEvent.VK_RIGHT, false);
		press(KeyEvent.VK_RIGHT, false);
		assertCaret(2, 6);
		press(KeyEvent.VK_HOME, false);
		// Left from column 0 goes to the end of the line above.
		press(KeyEvent.VK_LEFT, false);
		assertCaret(1, 2);
	}

	@Test
	public void ctrlLeftAndRightJumpAWord() throws Exception {
		setText("foo bar");
		// From the end at 7 the jumps stop at 4, the start of bar, then 3, the end of foo, then 0;
		// Right from 0 stops at 3.
		press(KeyEvent.VK_LEFT, true);
		assertCaret(0, 4);
		press(KeyEvent.VK_LEFT, true);
		assertCaret(0, 3);
		press(KeyEvent.VK_LEFT, true);
		assertCaret(0, 0);
		press(KeyEvent.VK_RIGHT, true);
		assertCaret(0, 3);
	}
}
