package telrevia.luaeditor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//File chooser filter that shows directories and Lua scripts
public class LuaFileFilter extends FileFilter {
	
	/**
	 * The lower-cased text after the last dot of the name, or null when there is none.
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		if (i < 0) return null;
		return name.substring(i + 1).toLowerCase();
	}
	
	@Override
	public boolean accept(File f) {
		return f.isDirectory() || "lua".equals(getExtension(f));
	}
	
	@Override
	public String getDescription() {
		return "Lua scripts (*.lua)";
	}
	
}
