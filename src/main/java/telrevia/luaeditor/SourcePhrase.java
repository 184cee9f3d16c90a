/*
 * Holds a run of text that is drawn and measured with one font group. Every width is measured with
 * each tab replaced by the shared fakeTab string, the same replacement getDrawablePhrase draws, so
 * measuring and drawing agree.
 */
package telrevia.luaeditor;

//Represents a small string of source code that shares one color/font/size grouping
class SourcePhrase {
	public String phrase = "";
	public FontGroup fontGroup = new FontGroup();
	/**
	 * Reused by getDrawablePhrase instead of being allocated on each call.
	 */
	private StringBuilder builder = new StringBuilder();
	/**
	 * Static, so every phrase uses the same tab text; it starts empty.
	 */
	public static String fakeTab = "";
	public static int fakeTabLength = 0;
	
	public SourcePhrase() {
		
	}
	
	public SourcePhrase(String s) {
		this.phrase = s;
	}
	
	public int getWidth() {
		return fontGroup.metrics.stringWidth(phrase.replace("\t", fakeTab));
	}
	
	/**
	 * A negative end is clamped to 0. An end beyond the phrase length throws, as substring does.
	 */
	public int getWidth(int end) {
		if (end < 0) {
			end = 0;
		}
		return fontGroup.metrics.stringWidth(phrase.substring(0, end).replace("\t", fakeTab));
	}
	
	public int getWidth(int start, int end) {
		if (start < 0) {
			start = 0;
		}
		if (end < 0) {
			end = 0;
		}
		return fontGroup.metrics.stringWidth(phrase.substring(start, end).replace("\t", fakeTab));
	}
	
	public String getDrawablePhrase() {
		builder.delete(0, builder.length());
		for (int i = 0; i < phrase.length(); i++) {
			String c = phrase.substring(i, i + 1);
			if (c.equals("\t")) {
				c = fakeTab;
			}
			builder.append(c);
		}
		return builder.toString();
	}
	
	@Override
	public SourcePhrase clone() {
		SourcePhrase p = new SourcePhrase();
		p.phrase = this.phrase;
		p.fontGroup.font = this.fontGroup.font;
		p.fontGroup.metrics = this.fontGroup.metrics;
		p.fontGroup.color = this.fontGroup.color;
		return p;
	}
}
