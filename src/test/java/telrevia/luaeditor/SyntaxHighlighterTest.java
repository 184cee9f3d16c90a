/*
 * Types lines into the shared editor and checks how the highlighter split them into phrases and
 * which font group each phrase holds.
 */
package telrevia.luaeditor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SyntaxHighlighterTest extends EditorTest {

	/** The phrases of the current line that hold group. */
	private static List<String> phrases(FontGroup group) {
		List<String> found = new ArrayList<String>();
		for (SourcePhrase p : editor.currentLine.source) {
			if (p.fontGroup == group) found.add(p.phrase);
		}
		return found;
	}

	@Test
	public void typedKeywordsAndBracketsGetTheirGroupsOutsideStringsAndComments() throws Exception {
		setText("");
		// Caret 21 shows each typed character landed at the end, however the phrases were split.
		type("if x then f(t[1]) end");
		assertEquals("if x then f(t[1]) end", line(0));
		assertEquals("[if, then, end]", phrases(SyntaxHighlighter.keywordsGroup).toString());
		assertEquals("[(, [, ], )]", phrases(SyntaxHighlighter.miscGroup).toString());
		assertEquals(21, editor.currentLine.caretPosition);

		setText("");
		// The then, do, end, if and the brackets inside the strings and the comment stay out of
		// their groups; only print's brackets count.
		type("print(\"then\") s = 'do -- end' -- (if)");
		assertEquals("[]", phrases(SyntaxHighlighter.keywordsGroup).toString());
		assertEquals("[(, )]", phrases(SyntaxHighlighter.miscGroup).toString());
		assertEquals("print(\"then\") s = 'do -- end' -- (if)", line(0));
	}

	@Test
	public void deletingALineToNothingLeavesAPhraseToTypeInto() throws Exception {
		setText("");
		// Two Backspaces empty the line, and the x typed after them shows an empty phrase was left
		// to insert into.
		type("do\b\bx");
		assertEquals("x", line(0));
	}
}
