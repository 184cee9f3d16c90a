/*
 * Represents a line as a list of SourcePhrase runs, each with its own font group; the line's text
 * is their concatenation, and the caret is a character offset into it. Most methods find an
 * offset's phrase by summing phrase lengths until the running total reaches the offset, so an
 * offset on a boundary belongs to the earlier phrase. Pixel widths come from each phrase's font
 * metrics. The editing helpers change phrase text and caret, then send the full text and the
 * phrase list back through SyntaxHighlighter.
 */
package telrevia.luaeditor;

import java.awt.Graphics2D;
import java.util.ArrayList;

//Represents a line of source code and its representation in the editor
class SourceLine {
	/**
	 * Static and shared by all lines. getLineNumber needs it set.
	 */
	public static LuaEditor editor;
	public ArrayList<SourcePhrase> source = new ArrayList<SourcePhrase> ();
	public SourceSelection selection = new SourceSelection();
	/**
	 * A character offset in the range 0..length().
	 */
	public int caretPosition = 0;
	
	/**
	 * x advances by each phrase's pixel width so that the runs sit side by side. Any exception
	 * silently ends drawing of this line.
	 */
	public void draw(Graphics2D g, int x, int y) {
		try {
			//Draw each source phrase, using metrics for width
			for (SourcePhrase s : source) {
				g.setFont(s.fontGroup.font);
				g.setColor(s.fontGroup.color);
				g.drawString(s.getDrawablePhrase(), x, y);
				x += s.getWidth();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Adds the full widths of the phrases before the caret's phrase, plus the width of the prefix
	 * inside it. For example, with "ab","cd" and caret 3, the result is the width of "ab" plus
	 * that of "c".
	 */
	public int pixelCaretPosition() {
		int w = 0;
		int x = 0;
		for (SourcePhrase s : source) {
			x += s.phrase.length();
			if (x >= caretPosition) {
				w += s.getWidth(Math.abs(caretPosition - (x - s.phrase.length())));
				break;
			} else {
				w += s.getWidth();
			}
		}
		return w;
	}
	
	/**
	 * Returns the first column whose left edge reaches xPixel, inside the first phrase whose right
	 * edge reaches it. Past the end of the line it returns length().
	 */
	public int nearestCaretPosition(int xPixel) {
		int width = 0;
		int x = 0;
		boolean found = false;
		for (SourcePhrase s : source) {
			int w = width + s.getWidth();
			if (w >= xPixel) {
				for (int i = 0; i < s.phrase.length(); i++) {
					int w2 = width + s.getWidth(i);
					if (w2 >= xPixel) {
						found = true;
						break;
					}
					x++;
				}
			} else {
				x += s.phrase.length();
			}
			if (found) {
				break;
			}
			width = w;
		}
		return found ? x : length();
	}
	
	/**
	 * Returns the first phrase at caret 0. Returns null when the line has no phrases or the caret
	 * is beyond length().
	 */
	public SourcePhrase getPhrase() {
		int x = 0;
		for (SourcePhrase s : source) {
			x += s.phrase.length();
			if (x >= caretPosition) {
				return s;
			}
		}
		return null;
	}
	
	public String getPhrases() {
		StringBuilder b = new StringBuilder();
		for (SourcePhrase p : source) {
			b.append(p.phrase);
		}
		return b.toString();
	}
	
	public String getPhrases(int start, int end) {
		return getPhrases().substring(start, end);
	}
	
	public int length() {
		int x = 0;
		for (SourcePhrase s : source) {
			x += s.phrase.length();
		}
		return x;
	}
	
	/**
	 * Returns -1 when this line is not in editor.source.
	 */
	public int getLineNumber() {
		return editor.source.indexOf(this);
	}
	
	public int getWidth() {
		int width = 0;
		for (SourcePhrase s : source) {
			width += s.getWidth();
		}
		return width;
	}
	
	/**
	 * Phrases after the one containing end produce a negative offset, which SourcePhrase.getWidth
	 * clamps to zero, so they add nothing.
	 */
	public int getWidth(int end) {
		int width = 0;
		int i = 0;
		for (SourcePhrase s : source) {
			i += s.phrase.length();
			if (i >= end) {
				int i2 = end - (i - s.phrase.length());
				width += s.getWidth(i2);
			} else {
				width += s.getWidth();
			}
		}
		return width;
	}
	
	/**
	 * Phrases wholly before start are measured from len to len, and phrases after end are clamped
	 * to empty. Both therefore add zero, and only the columns from start to end count.
	 */
	public int getWidth(int start, int end) {
		int width = 0;
		int i = 0;
		for (int is = 0; is < source.size(); is++) {
			SourcePhrase s = source.get(is);
			int len = s.phrase.length();
			i += len;
			if (i >= end) {
				int i2 = end - (i - len);
				width += s.getWidth(start - (i - len), i2);
			} else {
				int i2 = i - len;
				if (i2 < start) {
					width += s.getWidth(Math.min(start - i2, len), len);
				} else {
					width += s.getWidth();
				}
			}
		}
		return width;
	}
	
	public void selectAll() {
		selection.start = 0;
		selection.end = this.length();
	}
	
	//Moves the caret to the end of the leading tabs, or to the line start if already there or inside them
	public static void whenHomeKey(SourceLine s) {
		// For example, for "\t\tx" the caret moves from 0 to 2, from 3 to 2, and from 2 to 0.
		int caret = 0;
		if (s.caretPosition == 0) {
			for (SourcePhrase p : s.source) {
				boolean br = false;
				for (int i = 0; i < p.phrase.length(); i++) {
					if (p.phrase.substring(i, i + 1).equals("\t")) {
						caret++;
					} else {
						br = true;
						break;
					}
				}
				if (br) {
					break;
				}
			}
		} else {
			boolean br = false;
			for (SourcePhrase p : s.source) {
				for (int i = 0; i < p.phrase.length(); i++) {
					if (caret >= s.caretPosition) {
						caret = 0;
						br = true;
						break;
					} else {
						if (!p.phrase.substring(i, i + 1).equals("\t")) {
							br = true;
							break;
						}
						caret++;
					}
				}
				if (br) {
					break;
				}
			}
			if (!br) {
				caret = 0;
			}
		}
		s.caretPosition = caret;
	}
	
	/**
	 * The character goes at the caret inside the phrase found; at a boundary it is added to the
	 * end of the earlier phrase. Nothing happens when the line has no phrases.
	 */
	public static synchronized void addCharacter(SourceLine s, char k, boolean updateSyntaxHighlight) {
		int x = 0;
		for (SourcePhrase p : s.source) {
			x += p.phrase.length();
			if (x >= s.caretPosition) {
				int i = Math.abs(s.caretPosition - (x - p.phrase.length()));
				p.phrase = p.phrase.substring(0, i) + k + (p.phrase.length() > i ? p.phrase.substring(i) : "");
				s.caretPosition++;
				if (updateSyntaxHighlight) {
					updateSyntaxHighlighting(s);
				}
				break;
			}
		}
	}
	
	/**
	 * Deletes the character before the caret. It returns true only when the offset inside the
	 * found phrase is 0, which the boundary rule limits to caret 0, and in that case nothing is
	 * removed.
	 */
	public static synchronized boolean removeCharacter(SourceLine s) {
		int x = 0;
		for (SourcePhrase p : s.source) {
			x += p.phrase.length();
			if (x >= s.caretPosition) {
				int i = Math.abs(s.caretPosition - (x - p.phrase.length()));
				if (i > 0) {
					p.phrase = p.phrase.substring(0, i - 1) + (p.phrase.length() > i ? p.phrase.substring(i) : "");
					s.caretPosition--;
					updateSyntaxHighlighting(s);
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Splits the text at the caret: the current line becomes one phrase holding the text before
	 * it, and newLine gains one phrase with the rest, possibly "". For example, "abcd" with caret
	 * 1 gives "a" and "bcd".
	 */
	public static void stealForNewLine(SourceLine currentLine, SourceLine newLine) {
		String l1 = "";
		String l2 = "";
		int x = 0;
		boolean split = false;
		for (SourcePhrase p : currentLine.source) {
			if (split) {
				l2 += p.phrase;
			} else {
				x += p.phrase.length();
				if (x >= currentLine.caretPosition) {
					int i = Math.abs(currentLine.caretPosition - (x - p.phrase.length()));
					l1 += p.phrase.substring(0,i);
					if (p.phrase.length() > i) {
						l2 += p.phrase.substring(i);
					}
					split = true;
				} else {
					l1 += p.phrase;
				}
			}
		}
		currentLine.source.clear();
		currentLine.source.add(new SourcePhrase(l1));
		newLine.source.add(new SourcePhrase(l2));
	}
	
	public static void updateSyntaxHighlighting(SourceLine line) {
		StringBuilder all = new StringBuilder();
		for (SourcePhrase p : line.source) {
			all.append(p.phrase);
		}
		SyntaxHighlighter.highlight(all.toString(), line.source, line);
	}
	
	public static void updateAllSyntaxHighlighting(ArrayList<SourceLine> source) {
		for (SourceLine l : source) {
			updateSyntaxHighlighting(l);
		}
	}
}
