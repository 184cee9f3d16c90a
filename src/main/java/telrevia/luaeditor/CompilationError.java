/*
 * Pairs a compile error message with the line it refers to.
 */
package telrevia.luaeditor;

public class CompilationError {
	public String message = "";
	public int line = 0;

	public CompilationError(String m, int l) {
		message = m;
		line = l;
	}
}
