/*
 * Opens a one-line script holding two "a" strings before each test and shows the Find window, then
 * fills its labelled fields and presses its buttons. The asserts read the selection and caret of
 * the current line and the whole text.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FindTest extends EditorTest {
	private static final String TEXT = "print(\"a\") print(\"a\")\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void openScriptAndFindWindow() throws Exception {
		File f = dir.newFile("find.lua");
		Files.write(f.toPath(), TEXT.getBytes());
		open(f);
		menu("find");
	}

	private static void fill(String label, String text) throws Exception {
		// The text field is found through the label whose labelFor points to it.
		JTextField field = (JTextField) findShown(JLabel.class, l -> label.equals(l.getText())).getLabelFor();
		onEdt(() -> field.setText(text));
	}

	@Test
	public void findSelectsTheNextOccurrenceFromTheCaretAndWrapsToTheTop() throws Exception {
		// An empty search selects nothing, so the selection end stays at 0.
		fill("Find: ", "");
		answer("Find");
		assertEquals(0, editor.currentLine.selection.end);
		fill("Find: ", "a");
		// Column 7 is the a in the first string and 18 the one in the second; the third Find wraps
		// to the top and selects 7 again.
		for (int at : new int[] { 7, 18, 7 }) {
			answer("Find");
			assertEquals(at, editor.currentLine.selection.start);
			assertEquals(at + 1, editor.currentLine.selection.end);
			assertEquals(at + 1, editor.currentLine.caretPosition);
		}
		menu("copy");
		assertEquals("a", clipboardText());
	}

	@Test
	public void replaceChangesEveryOccurrenceAsOneStepThatUndoTakesBack() throws Exception {
		// Replace with an empty search changes nothing, so the title stays unmarked.
		fill("Find: ", "");
		answer("Replace");
		assertEquals("Lua Editor - find.lua", frame.getTitle());
		fill("Find: ", "a");
		fill("Replace: ", "bc");
		answer("Replace");
		assertEquals("print(\"bc\") print(\"bc\")\n", editor.getAllSourceCode());
		assertEquals("Lua Editor - *find.lua", frame.getTitle());
		// A single undo restores both occurrences, so the replacement is one history step.
		menu("undo");
		assertEquals(TEXT, editor.getAllSourceCode());
	}
}
