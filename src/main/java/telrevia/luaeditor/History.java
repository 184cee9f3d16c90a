/*
 * Keeps an undo/redo list of snapshots of the whole source, each with its line index and caret,
 * capped at about twenty. takeScreenshot stores the current source after the current position,
 * drops any redo entries and skips duplicates; undo and redo move the position and rebuild the
 * editor's lines from the stored text. All state is static, so the constructor must set the editor
 * before any use, and listeners are told after each change.
 */
package telrevia.luaeditor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class History {

	private static final class Screenshot {

		private String sourcecode;
		private int currentLine;
		private int currentCaret;

		private Screenshot(String source, int line, int caret) {
			sourcecode = source;
			currentLine = line;
			currentCaret = caret;
		}
	}

	private static final int maxHistorySize = 20;

	protected static List<Screenshot> all = new ArrayList<Screenshot>();
	private static final List<HistoryChangedListener> listeners = new ArrayList<>();
	private static LuaEditor editor;

	private static int current = -1;

	public History(LuaEditor e) {
		editor = e;
	}

	private static void triggerListeners() {
		for (HistoryChangedListener l : listeners)
			l.changed();
	}

	private static void setSourcecode() {
		Screenshot shot = all.get(current);
		// A snapshot taken when the caret line was not in the source (index -1) is not restored,
		// and the editor is left as it is.
		if (shot.currentLine < 0)
			return;
		String source = shot.sourcecode;

		// Each match is one line, including its newline, which substring then drops; only text
		// that ends in a newline becomes a line.
		Matcher m = Pattern.compile(".*\n").matcher(source);

		synchronized (editor.source) {
			editor.source.clear();
			while (m.find()) {
				SourceLine l = new SourceLine();
				l.source.add(new SourcePhrase(source.substring(m.start(), m.end() - 1)));
				editor.source.add(l);
			}
			SourceLine cur = editor.source.get(shot.currentLine);
			if (cur != null) {
				cur.caretPosition = shot.currentCaret;
				editor.currentLine = cur;
			}

			SourceLine.updateAllSyntaxHighlighting(editor.source);
		}
		editor.changeMade();
		triggerListeners();
	}

	protected static void undo() {
		// Undo from the newest entry first saves the current state, so redo can come back to it.
		// Example: with all=[A] and current 0, an edit to B followed by undo stores B at 1 and
		// then restores A at 0.
		if (!canRedo())
			takeScreenshot();
		if (current <= 0)
			return;
		current--;
		setSourcecode();
	}

	protected static void redo() {
		if (!canRedo())
			return;
		current++;
		setSourcecode();
	}

	public static boolean canUndo() {
		// At the newest entry any snapshot allows undo, because undo saves first; otherwise there
		// must be an earlier entry.
		if (current > (canRedo() ? 0 : -1))
			return true;
		return false;
	}

	public static boolean canRedo() {
		if (all.size() > 0 && current < all.size() - 1)
			return true;
		return false;
	}

	protected static void clearHistory() {
		all.clear();
		current = -1;
		triggerListeners();
	}

	protected static void takeScreenshot() {
		// Example: with 21 entries and current 20, the oldest is dropped, leaving 20 entries with
		// current 19.
		if (all.size() > maxHistorySize) {
			int start = all.size() - maxHistorySize;
			all = new ArrayList<Screenshot>(all.subList(start, all.size()));
			current--;
		}

		String sourcecode = editor.getAllSourceCode();

		// if already taken screenshot, don't do it again!
		if (current > -1) {
			Screenshot last = all.get(current);
			// Source identical to the snapshot at the current position is not stored again.
			if (last.sourcecode.equals(sourcecode))
				return;
		}

		Screenshot s = new Screenshot(sourcecode, editor.source.indexOf(editor.currentLine), editor.currentLine.caretPosition);
		current++;

		// The new snapshot goes right after the current position, and every entry beyond it is
		// removed, which discards the redo path.
		all.add(current, s);

		ArrayList<Screenshot> removals = new ArrayList<>();
		for (int i = current + 1; i < all.size(); i++) {
			removals.add(all.get(i));
		}
		for (Screenshot sc : removals) {
			all.remove(sc);
		}
		triggerListeners();
	}

	public static void addHistoryChangedListener(HistoryChangedListener l) {
		// A new listener is called at once so it starts in step with the current undo/redo state.
		listeners.add(l);
		l.changed();
	}

	public static void removeHistoryChangedListener(HistoryChangedListener l) {
		listeners.remove(l);
	}
}
