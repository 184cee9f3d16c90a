package telrevia.luaeditor;

//Represents source selection in a SourceLine
class SourceSelection {
	/**
	 * Character offsets within the line; equal values mean an empty range.
	 */
	public int start, end;
	
	public SourceSelection() {
		reset();
	}
	
	public void reset() {
		start = 0;
		end = 0;
	}
}
