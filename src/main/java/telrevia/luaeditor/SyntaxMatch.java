package telrevia.luaeditor;

//Represents a part of source that will be highlighted
class SyntaxMatch {
	public FontGroup fontGroup;
	/**
	 * Offsets into the line text given to the highlighter.
	 */
	public int start = 0, end = 0;
	public SyntaxMatch(int start, int end, FontGroup group) {
		this.start = start;
		this.end = end;
		this.fontGroup = group;
	}
}
