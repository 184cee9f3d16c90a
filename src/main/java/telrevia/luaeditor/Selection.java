/*
 * Holds one editor-wide selection in static fields and uses it to delete, indent, copy, cut, paste
 * and select text in the editor's line list. Each line keeps its own selected column range, and
 * start and end mark the lines where the selection began and where it currently ends. The
 * constructor must run before any static method, because every one of them reads the shared
 * editor. The changed flag gates the rest: reset clears only while it is set, and
 * getSelectedSourceCode returns "" while it is clear. Editing operations take a History screenshot
 * first and finish with editor.changeMade and reset.
 */
package telrevia.luaeditor;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

//Selection class for working with selected source
public class Selection {
	/**
	 * Shared by every static method; only the constructor assigns it.
	 */
	private static LuaEditor editor;
	/**
	 * Starts true so that the first reset, run by the constructor, really clears the selection.
	 */
	private static boolean changed = true;
	/**
	 * Fetched once when the class loads and reused by copy and paste.
	 */
	private static Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	
	/**
	 * Replaces the static editor for the whole class, then clears any leftover selection.
	 */
	public Selection(LuaEditor e) {
		editor = e;
		reset();
	}
	
	/**
	 * Either endpoint may lie above the other, so methods order them by line number before they
	 * edit.
	 */
	public static SourceLine start = null, end = null;
	public static int startCaret;
	
	//Deletes all selected lines
	public static void deleteSelected() {
		// The snapshot is taken before any change. Both endpoints must be non-null and still in
		// editor.source, since getLineNumber is their index there.
		History.takeScreenshot();
		ArrayList<SourceLine> delete = new ArrayList<SourceLine> ();
		int startLine = start.getLineNumber(), endLine = end.getLineNumber();
		int topLine = Math.min(startLine, endLine), bottomLine = Math.max(startLine, endLine);
		SourceLine top, bottom;
		if (startLine > endLine) {
			top = end;
			bottom = start;
		} else {
			top = start;
			bottom = end;
		}
		// Deletes backwards from selection.end, once per selected character. For example, a range
		// of 2..5 puts the caret at 5, and three removals leave it at 2.
		top.caretPosition = top.selection.end;	
		for (int i = 0; i < top.selection.end - top.selection.start; i++) {
			System.out.println(i);
			SourceLine.removeCharacter(top);
		}
		// Erases everything on a bottom line below the top one before its selection point, back to
		// column 0.
		if (bottom != top) {
			// Erasing max(start, end) characters from that column brings the caret to 0. For
			// example, a maximum of 4 takes four removals.
			bottom.caretPosition = Math.max(bottom.selection.start, bottom.selection.end);	
			for (int i = 0; i < Math.max(bottom.selection.start, bottom.selection.end); i++) {
				SourceLine.removeCharacter(bottom);
			}
		}
		// Lines strictly between top and bottom are collected first and then removed by object,
		// because removing by index inside this loop would shift the later indexes.
		for (int line = topLine + 1; line < bottomLine; line++) {
			SourceLine l = editor.source.get(line);
			delete.add(l);
		}
		for (SourceLine l : delete) {
			editor.source.remove(l);
		}
		if (top == bottom) {
			top.caretPosition = top.selection.start;
		} else {
			// When the selection was dragged upward, the bottom line is start. The editor is
			// pointed at it with the caret at column 0 before backspace runs.
			if (bottom == start) {
				editor.currentLine = bottom;
				bottom.caretPosition = 0;
				editor.backspace();
			} else {
				if (bottom != top) {
					editor.backspace();
				}
			}
		}
		editor.changeMade();
		// Runs after changeMade has set the flag, so the clearing always happens here.
		reset();
	}
	
	/**
	 * Puts a tab phrase at the front of every line from top to bottom, inclusive. Each new phrase
	 * has a fresh default FontGroup.
	 */
	public static void tabSelected() {
		History.takeScreenshot();
		int startLine = start.getLineNumber(), endLine = end.getLineNumber();
		int topLine = Math.min(startLine, endLine), bottomLine = Math.max(startLine, endLine);
		for (int line = topLine; line <= bottomLine; line++) {
			SourceLine l = editor.source.get(line);
			l.source.add(0, new SourcePhrase("\t"));
		}
	}
	
	/**
	 * A single-line selection is a plain substring of the line, so selection.start must not exceed
	 * selection.end. Lines are joined with "\n", with none after the last line.
	 */
	public static String getSelectedSourceCode() {
		if (changed) {
			if (start == null || end == null) {
				return "";
			}
			StringBuilder b = new StringBuilder();
			int startLine = start.getLineNumber(), endLine = end.getLineNumber();
			int topLine = Math.min(startLine, endLine), bottomLine = Math.max(startLine, endLine);
			SourceLine top, bottom;
			if (startLine > endLine) {
				top = end;
				bottom = start;
			} else {
				top = start;
				bottom = end;
			}
			for (int line = topLine; line <= bottomLine; line++) {
				SourceLine l = editor.source.get(line);
				if (top == bottom) {
					b.append(l.getPhrases(l.selection.start, l.selection.end));
				} else if (l == top) {
					// Skips phrases until the running length reaches selection.start, then takes
					// the rest of the line. For example, with phrases "ab","cdef" and start 3, the
					// second phrase reaches 6, the offset is 3-2=1, and "def" is kept.
					int i = 0;
					boolean pass = false;
					for (SourcePhrase p : l.source) {
						if (pass) {
							b.append(p.phrase);
						} else {
							int len = p.phrase.length();
							i += len;
							if (i >= top.selection.start) {
								pass = true;
								int i2 = top.selection.start - (i - len);
								b.append(p.phrase.substring(i2));
							}
						}
					}
				} else {
					if (l == bottom) {
						// Appends whole phrases until the running length reaches selection.end,
						// then takes a prefix of the next one. For example, with phrases
						// "ab","cdef" and end 3, "ab" is added, then the offset 1 gives "c", for
						// "abc".
						int i = 0;
						for (SourcePhrase p : l.source) {
							int len = p.phrase.length();
							i += len;
							if (i >= bottom.selection.end) {
								int i2 = bottom.selection.end - (i - len);
								if (i2 >= 0) {
									b.append(p.phrase.substring(0, i2));
								}
								break;
							} else {
								b.append(p.phrase);
							}
						}
					} else {
						for (SourcePhrase p : l.source) {
							b.append(p.phrase);
						}
					}
				}
				if (line < bottomLine) {
					b.append("\n");
				}
			}
			return b.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Nothing is put on the clipboard when the text is empty. The StringSelection serves as both
	 * the contents and the owner.
	 */
	public static void copy() {
		String source = getSelectedSourceCode();
		if (!source.isEmpty()) {
			StringSelection sel = new StringSelection(source);
			clipboard.setContents(sel, sel);
		}
	}
	
	/**
	 * Copies first, while the selection still exists, because deleteSelected then removes the text
	 * and resets the selection.
	 */
	public static void cut() {
		History.takeScreenshot();
		copy();
		deleteSelected();
	}
	
	public static void paste() {
		History.takeScreenshot();
		String source = "";
		
		// A missing string flavor or a failed read leaves source empty, so the paste does nothing.
		Transferable contents = clipboard.getContents(null);
		boolean hasText = (contents != null) && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
		
		if (hasText) {
			try {
				source = (String)contents.getTransferData(DataFlavor.stringFlavor);
			} catch (Exception e) {
			}
		}
		
		if (!source.isEmpty()) {
			if (selectionMade()) {
				deleteSelected();
			}
			// The text up to the first '\n' is spliced into the current line, and startNext marks
			// where the remaining lines begin.
			StringBuilder firstLine = new StringBuilder();
			int startNext = 0;
			char[] sourceArray = source.toCharArray();
			for (int i = 0; i < sourceArray.length; i++) {
				char c = sourceArray[i];
				if (c == '\n') {
					startNext = i + 1;
					break;
				}
				firstLine.append(c);
			}
			
			// Gives an empty line one phrase, so the caret search below has a phrase to splice
			// into.
			if (editor.currentLine.source.isEmpty()) {
				editor.currentLine.source.add(new SourcePhrase());
			}
			
			StringBuilder endPhraseBuilder = new StringBuilder();
			ArrayList<SourcePhrase> removePhrases = new ArrayList<SourcePhrase> ();
			int x = 0;
			boolean pass = false;
			// The phrase that holds the caret becomes prefix + firstLine. Its suffix and every
			// later phrase go into endPhraseBuilder and are removed from the line. For example,
			// pasting "x" into "foo(bar)" with the caret at 4 leaves "foo(x" and the tail "bar)".
			for (SourcePhrase p : editor.currentLine.source) {
				if (pass) {
					endPhraseBuilder.append(p.phrase);
					removePhrases.add(p);
				} else {
					int len = p.phrase.length();
					x += len;
					if (x >= editor.currentLine.caretPosition) {
						int i2 = editor.currentLine.caretPosition - (x - len);
						StringBuilder b = new StringBuilder();
						b.append(p.phrase.substring(0,i2));
						b.append(firstLine.toString());
						endPhraseBuilder.append(p.phrase.substring(i2));
						p.phrase = b.toString();
						pass = true;
					}
				}
			}
			for (SourcePhrase p : removePhrases) {
				editor.currentLine.source.remove(p);
			}
			// This branch runs exactly when the pasted text contains a '\n'.
			if (startNext != 0 || !source.equals(firstLine.toString())) {
				ArrayList<SourceLine> newLines = new ArrayList<SourceLine> ();
				SourceLine newLine = new SourceLine();
				SourcePhrase newPhrase = new SourcePhrase();
				StringBuilder phraseBuilder = new StringBuilder();
				newLine.source.add(newPhrase);
				// Each later segment becomes a new line with one phrase. For example, "a\nb\n"
				// yields the new lines "b" and "".
				for (int i = startNext; i < sourceArray.length; i++) {
					char c = sourceArray[i];
					if (c == '\n') {
						newPhrase.phrase = phraseBuilder.toString();
						newLines.add(newLine);
						newLine = new SourceLine();
						newPhrase = new SourcePhrase();
						newLine.source.add(newPhrase);
						phraseBuilder.delete(0, phraseBuilder.length());
					} else {
						phraseBuilder.append(c);
					}
				}
				// The text after the last '\n' is the last line, empty when the paste ends in '\n',
				// so the rest of the line keeps a line of its own.
				newPhrase.phrase = phraseBuilder.toString();
				newLines.add(newLine);
				// at is incremented before each insertion, so the new lines follow the current
				// line in their original order.
				int at = editor.source.indexOf(editor.currentLine);
				for (SourceLine l : newLines) {
					at++;
					SourceLine.updateSyntaxHighlighting(l);
					editor.source.add(at, l);
				}
				SourceLine cur = editor.currentLine;
				// The caret is set to the line's end before the tail is appended, so it ends up
				// right after the pasted text.
				editor.currentLine = newLines.get(newLines.size() - 1);
				editor.currentLine.caretPosition = editor.currentLine.length();
				SourcePhrase p = editor.currentLine.source.get(editor.currentLine.source.size() - 1);
				p.phrase += endPhraseBuilder;
				SourceLine.updateSyntaxHighlighting(cur);
			} else {
				// In a single-line paste the tail goes back onto the same line, and the caret
				// moves forward by the pasted length.
				SourcePhrase p = editor.currentLine.source.get(editor.currentLine.source.size() - 1);
				p.phrase += endPhraseBuilder;
				editor.currentLine.caretPosition += firstLine.length();
				SourceLine.updateSyntaxHighlighting(editor.currentLine);
			}
			editor.bumpScrollerX();
			editor.bumpScrollerY();
			editor.compile(false);
			editor.changeMade();
		}
	}
	
	/**
	 * Sets changed so that the selection can be read and later reset. editor.source must not be
	 * empty, since index 0 is read.
	 */
	public static void selectAll() {
		changed = true;
		start = editor.source.get(0);
		end = editor.source.get(editor.source.size() - 1);
		for (SourceLine l : editor.source) {
			l.selectAll();
		}
		editor.currentLine = end;
		end.caretPosition = end.length();
	}
	
	public static void changeMade() {
		changed = true;
	}
	
	/**
	 * Returns false whenever changed is clear. Otherwise, a null endpoint counts as a selection,
	 * as does any range other than an empty one on a single line.
	 */
	public static boolean selectionMade() {
		return (start == null || end == null || !(start == end && start.selection.start == start.selection.end)) && changed;
	}
	
	/**
	 * Does nothing while changed is false. Otherwise it clears both endpoints and every line's
	 * range.
	 */
	public static void reset() {
		if (changed) {
			changed = false;
			start = null;
			end = null;
			startCaret = 0;
			for (SourceLine l : editor.source) {
				l.selection.reset();
			}
		}
	}
}
