package telrevia.luaeditor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Splits a line of source into phrases, each holding the font group of its kind of syntax
class SyntaxHighlighter {
	public static FontGroup keywordsGroup, miscGroup;
	private static FontGroup stringsGroup, commentsGroup;
	
	/**
	 * Strings and comments are found by one pattern, left to right, so "--" inside a string and
	 * quotes inside a comment are taken as part of them.
	 */
	private static final Pattern stringsAndComments = Pattern.compile("(\"(?:\\\\.|[^\"\\\\])*\"?|'(?:\\\\.|[^'\\\\])*'?)|(--.*)");
	private static final Pattern keywords = Pattern.compile("\\b(and|break|do|else|elseif|end|false|for|function|goto|if|in|local|nil|not|or|repeat|return|then|true|until|while)\\b");
	private static final Pattern brackets = Pattern.compile("[(){}\\[\\]]");
	private static final SyntaxComparator comparator = new SyntaxComparator();
	
	/**
	 * Needs LuaEditor.VERDANA_METRICS and VERDANA_BOLD_METRICS, which every new FontGroup reads.
	 */
	public SyntaxHighlighter(LuaEditor editor) {
		keywordsGroup = new FontGroup();
		keywordsGroup.font = LuaEditor.VERDANA_BOLD;
		keywordsGroup.metrics = LuaEditor.VERDANA_BOLD_METRICS;
		keywordsGroup.color = new Color(127, 0, 85);
		miscGroup = new FontGroup();
		miscGroup.color = new Color(0, 0, 192);
		stringsGroup = new FontGroup();
		stringsGroup.color = new Color(42, 0, 255);
		commentsGroup = new FontGroup();
		commentsGroup.color = new Color(63, 127, 95);
	}
	
	private static void addMatches(Pattern pattern, FontGroup group, String text, ArrayList<SyntaxMatch> matches) {
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			matches.add(new SyntaxMatch(m.start(), m.end(), group));
		}
	}
	
	/**
	 * Rebuilds phrases from text: each match is a phrase of its own, the text between them plain
	 * phrases. An empty text leaves one empty phrase to type into.
	 */
	public static void highlight(String text, ArrayList<SourcePhrase> phrases, SourceLine line) {
		ArrayList<SyntaxMatch> matches = new ArrayList<SyntaxMatch>();
		Matcher m = stringsAndComments.matcher(text);
		while (m.find()) {
			matches.add(new SyntaxMatch(m.start(), m.end(), m.group(1) != null ? stringsGroup : commentsGroup));
		}
		addMatches(keywords, keywordsGroup, text, matches);
		addMatches(brackets, miscGroup, text, matches);
		Collections.sort(matches, comparator);
		
		phrases.clear();
		int at = 0;
		for (SyntaxMatch s : matches) {
			// A match that starts inside an earlier one, such as a keyword in a string, is dropped.
			if (s.start < at) continue;
			if (s.start > at) {
				phrases.add(new SourcePhrase(text.substring(at, s.start)));
			}
			SourcePhrase p = new SourcePhrase(text.substring(s.start, s.end));
			p.fontGroup = s.fontGroup;
			phrases.add(p);
			at = s.end;
		}
		if (at < text.length() || phrases.isEmpty()) {
			phrases.add(new SourcePhrase(text.substring(at)));
		}
	}
}
