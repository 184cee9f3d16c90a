/*
 * Checks clicks that move the caret and wheel scrolling, by seeing which line a click on the top
 * row lands on.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import org.junit.Test;

public class MouseTest extends EditorTest {

	/** The line, counted from 0, that a click on the top row lands on. */
	private static int topLine() throws Exception {
		// Only the line under the click matters here, so the column at x 100 is not checked.
		mouse(MouseEvent.MOUSE_CLICKED, 100, row(1));
		return editor.currentLine.getLineNumber();
	}

	@Test
	public void aClickPlacesTheCaretOnTheClickedLine() throws Exception {
		setText("first\nsecond line");
		click(1, 3);
		assertEquals(1, editor.currentLine.getLineNumber());
		assertEquals(3, editor.currentLine.caretPosition);
		click(0, 5);
		assertEquals(0, editor.currentLine.getLineNumber());
		assertEquals(5, editor.currentLine.caretPosition);
	}

	@Test
	public void theWheelScrollsAndStopsAtTheFirstAndLastLine() throws Exception {
		StringBuilder b = new StringBuilder("x = 0");
		for (int i = 1; i < 60; i++) b.append("\nx = ").append(i);
		setText(b.toString());
		wheel(-1000);
		assertEquals(0, topLine());
		wheel(3);
		assertEquals(3, topLine());
		wheel(1000);
		// Scrolling stops with the last of the 60 lines at the top row.
		assertEquals(59, topLine());
		// Scrolls back so later tests start with the first line at the top.
		wheel(-1000);
	}
}
