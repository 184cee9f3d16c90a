/*
 * Checks the compile and run commands, whose output shows in a LuaRunner frame holding a
 * JEditorPane. Each script is set and then settled, so the editor's idle compile is done before
 * the command is given. Error windows are closed with Escape and the test waits for them to hide.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JEditorPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuaRunnerTest extends EditorTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Sets the script and waits out the editor's idle compile. */
	private static void script(String text) throws Exception {
		setText(text);
		settle();
	}

	/** The output window that shows, once it has text. */
	private static LuaRunner shown() throws Exception {
		// Polls until a showing runner has text, since the frame can show before its output
		// arrives.
		LuaRunner[] found = new LuaRunner[1];
		waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof LuaRunner && f.isShowing() && !output((LuaRunner) f).isEmpty()) found[0] = (LuaRunner) f;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static String output(LuaRunner r) {
		return find(r, JEditorPane.class, p -> true).getText();
	}

	private static void escape(LuaRunner r) throws Exception {
		press(KeyEvent.VK_ESCAPE, false);
		waitFor(() -> !r.isShowing());
	}

	@Test
	public void compileReportsSuccessOrTheLineOfASyntaxError() throws Exception {
		script("x = 1");
		menu("compile");
		LuaRunner ok = shown();
		assertEquals("Compilation successful\n", output(ok));
		// The success window closes without any key, unlike the error windows that escape closes.
		waitFor(() -> !ok.isShowing());

		script("x = 1\nif then\nend");
		menu("compile");
		LuaRunner r = shown();
		assertTrue(output(r), output(r).startsWith("[ERROR] Line 2: "));
		escape(r);
	}

	@Test
	public void theIdleCompileMarksTheLineOfAnErrorAndClearsItWhenMended() throws Exception {
		script("a = 1\nb = 2");
		assertTrue(LuaEditor.compilationErrors.isEmpty());
		type("=");
		waitFor(() -> LuaEditor.compilationErrors.size() == 1);
		assertEquals(2, LuaEditor.compilationErrors.get(0).line);
		type("\b");
		waitFor(() -> LuaEditor.compilationErrors.isEmpty());
	}

	@Test
	public void runShowsPrintedLinesAndRuntimeErrors() throws Exception {
		script("print(\"a\", 1)\nprint(nil)");
		menu("run");
		LuaRunner r = shown();
		// print joins its values with one space and turns nil into the word nil.
		assertEquals("a 1\nnil\n", output(r));
		escape(r);

		script("x = nil\nx.y = 1");
		menu("run");
		r = shown();
		assertTrue(output(r), output(r).startsWith("[ERROR] Line 2"));
		assertTrue(output(r), output(r).contains("stack traceback"));
		escape(r);
	}

	@Test
	public void requireRunsAModuleBesideTheScriptOnceAndReturnsItsValue() throws Exception {
		// mod.lua prints loaded once although main.lua requires it twice, and both calls return
		// the same table with x = 42.
		Files.write(new File(dir.getRoot(), "mod.lua").toPath(), "print(\"loaded\")\nreturn { x = 42 }\n".getBytes());
		File main = new File(dir.getRoot(), "main.lua");
		Files.write(main.toPath(), "local m = require(\"mod\")\nprint(m.x, require(\"mod\").x)\n".getBytes());
		open(main);
		settle();
		menu("run");
		LuaRunner r = shown();
		assertEquals("loaded\n42 42\n", output(r));
		escape(r);
	}
}
