/*
 * Checks the frame as it first showed and the About dialog.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.junit.Test;

public class LuaTest extends EditorTest {

	@Test
	public void startShowsTheFrameWithItsMenusAndOneEmptyCurrentLine() {
		assertTrue(frame.isShowing());
		// The values captured when the shared frame first showed are used, since other tests
		// change the live title and text.
		assertEquals("Lua Editor", startTitle);
		JMenuBar bar = frame.getJMenuBar();
		assertEquals(3, bar.getMenuCount());
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Edit", bar.getMenu(1).getText());
		assertEquals("Run", bar.getMenu(2).getText());
		assertEquals("\n", startText);
		assertTrue(startLineCurrent);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		menuLater("about");
		JOptionPane pane = findShown(JOptionPane.class, p -> true);
		// The dialog's message is an array whose first element is the text naming the version.
		assertTrue(((String) ((Object[]) pane.getMessage())[0]).contains("version " + Lua.VERSION));
		answer("OK");
	}
}
