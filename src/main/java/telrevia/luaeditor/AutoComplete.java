/*
 * Runs when the editor starts a new line: it copies the previous line's leading tabs onto the new
 * line, then counts block openers against closers over the whole source to decide whether to add a
 * tab and insert a closing line below. Four counters each scan every phrase of editor.source and
 * return a Ratio holding the net count of openers, where the first opener sits and what closes it.
 * The editor lives in a static field set by the constructor, so an AutoComplete must be built
 * before onNewLine is called.
 */
package telrevia.luaeditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AutoComplete {

	/**
	 * Sorts by descending start, so counters whose first opener sits further along its line come
	 * first and counters with no opener (start -1) come last.
	 */
	private static final class RatioComparator implements Comparator<Ratio> {

		@Override
		public int compare(Ratio r1, Ratio r2) {
			return r2.start - r1.start;
		}

	}

	/**
	 * ratio is openers minus closers, start is the index within its line of the first opener found
	 * or -1, inverse is the closing token, replace is optional text written instead of it, and
	 * separate puts a space between repeated closers.
	 */
	private static final class Ratio {

		private int ratio;
		private int start;
		private String inverse;
		private String replace;
		private boolean separate;

		private Ratio(int r, int s, String inv, boolean sep) {
			ratio = r;
			start = s;
			inverse = inv;
			separate = sep;
		}
	}

	private static final String[] blockCreators = new String[] { "then", "do", "function" };
	private static final RatioComparator ratioComparator = new RatioComparator();
	private static LuaEditor editor;

	public AutoComplete(LuaEditor editor) {
		AutoComplete.editor = editor;
	}

	/**
	 * Takes only the run of tabs at the front of the first phrase; an empty line, or one whose
	 * first phrase starts with something else, gives an empty string.
	 */
	private static String getTabStart(SourceLine l) {
		StringBuilder s = new StringBuilder();
		if (l.source.size() > 0) {
			for (char c : l.source.get(0).phrase.toCharArray()) {
				if (c == '\t')
					s.append(c);
				else
					break;
			}
		}
		return s.toString();
	}

	/**
	 * Counts then, do and function against end; elseif is subtracted because its own then adds
	 * one, so an if/elseif chain still counts as one open block. Example: "if x then" and "for
	 * i=1,2 do" with one end give ratio 1.
	 */
	private static Ratio blockToEndRatio() {
		Ratio r = new Ratio(0, -1, "end", true);

		for (SourceLine l : editor.source) {
			for (SourcePhrase p : l.source) {
				if ((p.fontGroup == SyntaxHighlighter.keywordsGroup)) {
					String phrase = p.phrase.trim();
					for (String s : blockCreators) {
						if (phrase.equals(s)) {
							r.ratio += 1;
							if (r.start == -1)
								r.start = l.source.indexOf(p);
							// Only one block keyword can match a phrase, so the search stops at
							// the first hit.
							break;
						}
					}
					if (phrase.equals(r.inverse) || phrase.equals("elseif")) {
						r.ratio -= 1;
					}
				}
			}
		}

		return r;
	}

	private static Ratio repeatUntilRatio() {
		Ratio r = new Ratio(0, -1, "until", true);
		// The closing line gets a complete until with a condition rather than a bare until.
		r.replace = "until (true)";
		for (SourceLine l : editor.source) {
			for (SourcePhrase p : l.source) {
				if ((p.fontGroup == SyntaxHighlighter.keywordsGroup)) {
					String phrase = p.phrase.trim();
					if (phrase.equals("repeat")) {
						if (r.start == -1)
							r.start = l.source.indexOf(p);
						r.ratio += 1;
					} else if (phrase.equals(r.inverse)) {
						r.ratio -= 1;
					}
				}
			}
		}

		return r;
	}

	private static Ratio bracesRatio() {
		Ratio r = new Ratio(0, -1, "}", false);

		for (SourceLine l : editor.source) {
			for (SourcePhrase p : l.source) {
				// Braces and parentheses are counted only when highlighted in the misc group, not
				// when they appear inside other phrases.
				if ((p.fontGroup == SyntaxHighlighter.miscGroup)) {
					String phrase = p.phrase.trim();
					if (phrase.equals("{")) {
						if (r.start == -1)
							r.start = l.source.indexOf(p);
						r.ratio += 1;
					} else if (phrase.equals(r.inverse)) {
						r.ratio -= 1;
					}
				}
			}
		}

		return r;
	}

	private static Ratio parenthesesRatio() {
		Ratio r = new Ratio(0, -1, ")", false);

		for (SourceLine l : editor.source) {
			for (SourcePhrase p : l.source) {
				if ((p.fontGroup == SyntaxHighlighter.miscGroup)) {
					String phrase = p.phrase.trim();
					if (phrase.equals("(")) {
						if (r.start == -1)
							r.start = l.source.indexOf(p);
						r.ratio += 1;
					} else if (phrase.equals(r.inverse)) {
						r.ratio -= 1;
					}
				}
			}
		}

		return r;
	}

	public static void onNewLine() {

		// Returns when the caret line is the first line, or is not in the source (index -1),
		// because there is no previous line to copy from.
		int line = editor.source.indexOf(editor.currentLine);
		if (line <= 0)
			return;
		SourceLine prev = editor.source.get(line - 1);

		String tab = getTabStart(prev);
		// A separate phrase is built so it can gain a tab, while tab keeps the previous
		// indentation for the closing line.
		SourcePhrase tabPhrase = new SourcePhrase(getTabStart(prev));
		editor.currentLine.source.add(tabPhrase);

		Ratio blockRatio = blockToEndRatio();
		Ratio repUntilRatio = repeatUntilRatio();
		Ratio bracesRatio = bracesRatio();
		Ratio parRatio = parenthesesRatio();

		ArrayList<Ratio> ratios = new ArrayList<Ratio>();
		ratios.add(blockRatio);
		ratios.add(repUntilRatio);
		ratios.add(bracesRatio);
		ratios.add(parRatio);
		// Closers for openers that start further along come first on the closing line.
		Collections.sort(ratios, ratioComparator);

		// When anything is open, the new line is indented one step deeper and a line holding the
		// closers, at the previous indentation, is inserted below it.
		if (blockRatio.ratio > 0 || repUntilRatio.ratio > 0 || bracesRatio.ratio > 0 || parRatio.ratio > 0) {
			tabPhrase.phrase += '\t';

			SourceLine blockEnd = new SourceLine();
			SourcePhrase p = new SourcePhrase(tab);
			blockEnd.source.add(p);
			for (Ratio r : ratios) {
				for (int i = 0; i < r.ratio; i++) {
					// Example: a block ratio of 2 gives "end end", while a parentheses ratio of 2
					// gives "))"; closers from different counters are joined with no space.
					if (i > 0 && r.separate)
						p.phrase += " ";
					p.phrase += r.replace != null ? r.replace : r.inverse;
				}
			}

			SourceLine.updateSyntaxHighlighting(blockEnd);
			// The closing line goes directly after the new current line.
			editor.source.add(line + 1, blockEnd);

		} else {
			// With everything balanced, only the previous line decides: a block keyword there adds
			// one tab, and a later end or until on that same line takes it back, so "function f()
			// end" keeps the indentation.
			boolean indented = false;
			boolean dedented = false;
			for (SourcePhrase p : prev.source) {
				if (p.fontGroup == SyntaxHighlighter.keywordsGroup) {
					for (String s : blockCreators) {
						if (!indented && p.phrase.trim().equals(s)) {
							tabPhrase.phrase += '\t';
							indented = true;
							break;
						}
					}
					if (indented && !dedented && (p.phrase.trim().equals("end") || p.phrase.trim().equals("until"))
							&& tabPhrase.phrase.length() > 0) {
						dedented = true;
						tabPhrase.phrase = tabPhrase.phrase.substring(1);
					}
				}
			}
		}

		// The caret is placed just after the indentation before the source is recompiled.
		editor.currentLine.caretPosition = tabPhrase.phrase.length();
		editor.compile(false);
	}

}
