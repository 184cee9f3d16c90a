/*
 * Lets a luaj library function implement only call(Varargs): each fixed-arity call packs its
 * arguments, goes through invoke, and returns the first result value.
 */
package telrevia.luaeditor;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.LibFunction;

//Library function whose fixed-argument calls all go through call(Varargs)
abstract class VarArgFunctionCustom extends LibFunction {
	/**
	 * The LuaValue returned also serves as invoke's Varargs, because a LuaValue is a Varargs.
	 */
	public abstract LuaValue call(Varargs args);
	public VarArgFunctionCustom() {
	}
	public LuaValue call() {
		return invoke(NONE).arg1();
	}
	public LuaValue call(LuaValue v1) {
		return invoke(v1).arg1();
	}
	public LuaValue call(LuaValue v1, LuaValue v2) {
		return invoke(varargsOf(v1,v2)).arg1();
	}
	public LuaValue call(LuaValue v1, LuaValue v2, LuaValue v3) {
		return invoke(varargsOf(v1,v2,v3)).arg1();
	}
	public Varargs invoke(Varargs args) {
		return call(args);
	}
}
