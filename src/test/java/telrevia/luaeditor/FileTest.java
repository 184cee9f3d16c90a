/*
 * Drives the File menu against real files in a temporary folder that JUnit makes for each test,
 * checking document text, title, caret and saved bytes. An asterisk in the title marks unsaved
 * changes, and the title carries the file name once one is open. Commands that show a modal dialog
 * go through menuLater, and the dialog is then answered with answer or choose, because menu waits
 * on the EDT and would block behind the dialog.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTest extends EditorTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes with the platform default charset, which read also uses, so text written and read
	 * back compares equal.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void newStartsAnUnchangedDocumentThatTypingGoesInto() throws Exception {
		setText("old text");
		menuLater("new");
		answer("Don't Save");
		// New leaves a single empty line, whose text reads back as one newline.
		waitFor(() -> editor.getAllSourceCode().equals("\n"));
		assertEquals("Lua Editor", frame.getTitle());
		type("x");
		assertEquals("x\n", editor.getAllSourceCode());
		assertEquals("*Lua Editor", frame.getTitle());
	}

	@Test
	public void openShowsTheFileHighlightedWithTheCaretAtItsStartAndUndoStopsThere() throws Exception {
		setText("before");
		open(write("first.lua", "first = 1\n\n\n\n\n\n"));
		wheel(3);
		open(write("script.lua", "if a then\n\tb()\nend\n"));
		assertEquals("if a then\n\tb()\nend\n", editor.getAllSourceCode());
		assertSame(SyntaxHighlighter.keywordsGroup, editor.source.get(2).source.get(0).fontGroup);
		assertSame(editor.source.get(0), editor.currentLine);
		assertEquals(0, editor.currentLine.caretPosition);
		mouse(MouseEvent.MOUSE_CLICKED, 100, row(1));
		assertSame(editor.source.get(0), editor.currentLine);
		click(0, 0);
		type("x");
		assertEquals("Lua Editor - *script.lua", frame.getTitle());
		// Two undos still leave the opened text, so history stops at the open and never reaches
		// the text from before it.
		menu("undo");
		menu("undo");
		assertEquals("if a then\n\tb()\nend\n", editor.getAllSourceCode());
	}

	@Test
	public void anEmptyFileOpensAsOneLineThatTypingAndSaveUse() throws Exception {
		File f = write("empty.lua", "");
		open(f);
		assertEquals(1, editor.source.size());
		assertSame(editor.source.get(0), editor.currentLine);
		type("x");
		assertEquals("Lua Editor - *empty.lua", frame.getTitle());
		menu("save");
		assertEquals("x\n", read(f));
	}

	@Test
	public void failedOpenSaveAndSaveAsSaySoAndLoseNothing() throws Exception {
		File sub = dir.newFolder("sub");
		File f = write("sub/gone.lua", "a = 1\n");
		open(f);
		// missing.lua does not exist, so Open reports a failure that OK dismisses, and the open
		// text stays.
		menuLater("open");
		choose(new File(dir.getRoot(), "missing.lua"));
		answer("OK");
		assertEquals("a = 1\n", editor.getAllSourceCode());
		type("b");
		// With the file and its folder deleted, the Save that New offers fails, so after OK the
		// edited text is still shown instead of a new document.
		Files.delete(f.toPath());
		Files.delete(sub.toPath());
		menuLater("new");
		answer("Save");
		answer("OK");
		assertEquals("ba = 1\n", editor.getAllSourceCode());
		// Save As into the deleted folder fails too, leaving the current file and its changed mark
		// as they were.
		menuLater("saveas");
		choose(new File(sub, "other.lua"));
		answer("OK");
		assertEquals(f, LuaEditor.currentFile);
		assertEquals("Lua Editor - *gone.lua", frame.getTitle());
	}

	@Test
	public void saveWritesTheEditedTextAndClearsTheMark() throws Exception {
		File f = write("saved.lua", "a = 1\n");
		open(f);
		type("b");
		menu("save");
		assertEquals("ba = 1\n", read(f));
		assertEquals("Lua Editor - saved.lua", frame.getTitle());
	}

	@Test
	public void saveAsAddsLuaAndAsksBeforeOverwriting() throws Exception {
		File first = write("first.lua", "x = 1\n");
		open(first);
		menuLater("saveas");
		// A name chosen without an extension is saved with .lua added.
		choose(new File(dir.getRoot(), "second"));
		waitFor(() -> frame.getTitle().equals("Lua Editor - second.lua"));
		assertEquals("x = 1\n", read(new File(dir.getRoot(), "second.lua")));

		type("y");
		menuLater("saveas");
		choose(first);
		// Answering No to the overwrite question leaves first.lua untouched and second.lua current
		// and still marked changed.
		answer("No");
		assertEquals("x = 1\n", read(first));
		assertEquals("second.lua", LuaEditor.currentFile.getName());
		assertEquals("Lua Editor - *second.lua", frame.getTitle());
	}

	@Test
	public void pasteCutDeletingASelectionUndoAndRedoMarkTheDocumentChanged() throws Exception {
		File f = write("marks.lua", "a\nb\n");
		String marked = "Lua Editor - *marks.lua";
		open(f);
		copyToClipboard("x");
		menu("paste");
		assertEquals(marked, frame.getTitle());
		// Each open of the same file resets the text and clears the mark, answering Don't Save, so
		// each edit is checked from an unmarked state.
		open(f);
		menu("selectall");
		menu("cut");
		assertEquals(marked, frame.getTitle());
		open(f);
		menu("selectall");
		type("\b");
		assertEquals(marked, frame.getTitle());
		open(f);
		type("x");
		menu("save");
		// An undo or redo right after a save marks the document changed again.
		menu("undo");
		assertEquals(marked, frame.getTitle());
		menu("save");
		menu("redo");
		assertEquals(marked, frame.getTitle());
	}

	@Test
	public void exitWithChangesAsksAndCancelKeepsTheEditorOpen() throws Exception {
		setText("unsaved");
		menuLater("exit");
		answer("Cancel");
		// The pause gives a frame that wrongly closed time to stop showing before the check.
		Thread.sleep(200);
		assertTrue(frame.isShowing());
	}
}
