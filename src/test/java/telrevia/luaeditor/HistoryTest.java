/*
 * Checks that undo and redo move between history shots and that the Edit menu's first two items
 * follow them.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenu;

import org.junit.Test;

public class HistoryTest extends EditorTest {

	@Test
	public void undoAndRedoStepBetweenEditsAPauseApartAndTheirItemsFollow() throws Exception {
		JMenu edit = frame.getJMenuBar().getMenu(1);
		setText("");
		settle();
		type("a");
		// Sleeping past the history delay makes "a" and "b" separate steps, so one undo removes
		// only b.
		Thread.sleep(LuaEditor.delayBeforeHistoryShot + 200);
		type("b");
		menu("undo");
		assertEquals("a\n", editor.getAllSourceCode());
		assertTrue(edit.getItem(1).isEnabled());
		menu("redo");
		assertEquals("ab\n", editor.getAllSourceCode());
		assertFalse(edit.getItem(1).isEnabled());
		assertTrue(edit.getItem(0).isEnabled());
	}
}
