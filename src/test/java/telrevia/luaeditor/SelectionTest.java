/*
 * Checks selections made by dragging, within a line and over lines, and what copy, cut, Backspace,
 * typing and paste do with them.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SelectionTest extends EditorTest {

	@Test
	public void aSelectionWithinOneLineCopiesDeletesAndIsTypedOverExactly() throws Exception {
		setText("foo bar baz");
		// Columns 6 to 8 of foo bar baz hold "r ", and Selection.start names the line the drag
		// began on.
		drag(0, 6, 0, 8);
		assertSame(editor.source.get(0), Selection.start);
		assertEquals(6, editor.currentLine.selection.start);
		assertEquals(8, editor.currentLine.selection.end);
		menu("copy");
		assertEquals("r ", clipboardText());
		// Columns 4 to 6 hold "ba"; Backspace removes it and leaves the caret at 4.
		drag(0, 4, 0, 6);
		type("\b");
		assertEquals("foo r baz", line(0));
		assertEquals(4, editor.currentLine.caretPosition);
		// A drag from right to left still selects the r at 4, and typing X replaces it.
		drag(0, 5, 0, 4);
		type("X");
		assertEquals("foo X baz", line(0));
	}

	@Test
	public void aSelectionOverLinesCopiesAndCutsFromItsStartToItsEnd() throws Exception {
		setText("one\ntwo\nthree");
		drag(2, 2, 0, 1);
		assertSame(editor.source.get(2), Selection.start);
		assertSame(editor.source.get(0), Selection.end);
		assertEquals(1, editor.source.get(0).selection.start);
		assertEquals(3, editor.source.get(1).selection.end);
		menu("copy");
		assertEquals("ne\ntwo\nth", clipboardText());
		drag(0, 1, 2, 2);
		menu("cut");
		// Cut joins the "o" before the selection with the "ree" after it.
		assertEquals("oree\n", editor.getAllSourceCode());
		assertEquals("ne\ntwo\nth", clipboardText());
	}

	@Test
	public void selectAllCopiesTheWholeTextAndPasteOfLinesKeepsTheRestOfTheLine() throws Exception {
		setText("a = 1\nb = 2");
		menu("selectall");
		menu("copy");
		assertEquals("a = 1\nb = 2", clipboardText());
		setText("f(xy)");
		// Paste leaves the caret at the end of the pasted text.
		assertEquals(5, editor.currentLine.caretPosition);
		click(0, 3);
		copyToClipboard("1,\n2,\n3");
		menu("paste");
		assertEquals("f(x1,\n2,\n3y)\n", editor.getAllSourceCode());
		assertEquals(2, editor.currentLine.getLineNumber());
		assertEquals(1, editor.currentLine.caretPosition);
		click(0, 2);
		copyToClipboard("a\nb\n");
		menu("paste");
		// A paste that ends in a newline leaves the caret at column 0 of the line after it, before
		// x1.
		assertEquals("f(a\nb\nx1,\n2,\n3y)\n", editor.getAllSourceCode());
		assertEquals(2, editor.currentLine.getLineNumber());
		assertEquals(0, editor.currentLine.caretPosition);
	}
}
