package telrevia.luaeditor;

import java.util.Comparator;

//Comparator to handle order of SyntaxMatches
class SyntaxComparator implements Comparator<SyntaxMatch> {

	@Override
	public int compare(SyntaxMatch s1, SyntaxMatch s2) {
		// Sorts matches by ascending start; subtraction holds for non-negative offsets.
		return s1.start - s2.start;
	}
	
}
