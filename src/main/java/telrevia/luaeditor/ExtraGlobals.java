/*
 * When called as a library, installs editor globals into a Lua environment: a print that sends
 * output to LuaRunner, a fresh package.loaded table, and a require that loads modules as files
 * under a base path. In compile-only mode it also adds compilerMessenger and sendCompileError. The
 * mode, path, environment and loaded table are static, so the most recent constructor and call
 * decide what require uses.
 */
package telrevia.luaeditor;

import java.io.File;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

public class ExtraGlobals extends OneArgFunction {
	private static LuaValue env;
	private static LuaTable package_loaded;
	private static boolean onlyCompile = false;
	private static String filepath = "";
	
	public ExtraGlobals(boolean onlyCompile, String filepath) {
		ExtraGlobals.onlyCompile = onlyCompile;
		ExtraGlobals.filepath = filepath;
	}

	@Override
	public LuaValue call(LuaValue env) {
		ExtraGlobals.env = env;
		env.set("_VERSION", LuaValue.valueOf("Lua 5.2"));
		env.set("print", new print());
		if (onlyCompile) {
			env.set("compilerMessenger", new compilerMessenger());
			env.set("sendCompileError", new sendCompileError());
		}
		// The environment must already hold a package table; its loaded table is replaced with an
		// empty one that require then uses.
		LuaTable p = (LuaTable) env.get("package");
		package_loaded = LuaValue.tableOf();
		p.set("loaded", package_loaded);
		env.set("require", new require());
		return null;
	}

	public static class print extends VarArgFunction {
		private StringBuilder str = new StringBuilder();

		public Varargs invoke(Varargs args) {
			// One print object is reused across calls, so its buffer is cleared first.
			str.delete(0, str.length());
			int n = args.narg();
			for (int i = 1; i <= n; i++) {
				LuaValue v = args.arg(i);
				if (i > 1)
					str.append(" ");
				// Userdata values are printed as the word "userdata" rather than as their string
				// form.
				if (v.isuserdata())
					str.append("userdata");
				else
					str.append(v.tojstring());
			}
			LuaRunner.print(str.toString());
			return LuaValue.NIL;
		}
	}

	public static class compilerMessenger extends OneArgFunction {
		@Override
		public LuaValue call(LuaValue msg) {
			LuaRunner.compilerMessenger(msg.tojstring());
			return LuaValue.NIL;
		}
	}

	public static class sendCompileError extends TwoArgFunction {
		public LuaValue call(LuaValue msg, LuaValue line) {
			LuaRunner.sendCompileError(msg.tojstring(), line.toint());
			return LuaValue.NIL;
		}
	}

	public static class require extends OneArgFunction {
		
		@Override
		public LuaValue call(LuaValue arg) {
			// A non-string module name yields nil.
			if (!arg.isstring())
				return LuaValue.NIL;
			LuaValue dofile = env.get("dofile");
			String f = arg.tojstring();
			// A module already in package.loaded is returned without loading it again.
			if (package_loaded.get(arg) != LuaValue.NIL)
				return package_loaded.get(arg);
			// Example: with filepath "/proj", the name "a.b" becomes "/proj/a/b.lua" when the
			// separator is '/'.
			f = filepath + File.separatorChar + f.replace('.', File.separatorChar) + ".lua";
			File sourceFile = new File(f);
			if (sourceFile.exists()) {
				System.out.println("Exists!");
				f = f.replace(File.separatorChar, '/');
				// The module is marked true before it runs, so a nested require of the same name
				// returns true instead of loading it again.
				package_loaded.set(arg, LuaValue.TRUE);
				LuaValue v = dofile.call(LuaValue.valueOf(f));
				// A module that returns nil stays recorded as true.
				if (!v.isnil())
					package_loaded.set(arg, v);
			}

			// What the module returned (or true), as kept in package.loaded; nil for a missing file.
			return package_loaded.get(arg);
		}
	}
}
