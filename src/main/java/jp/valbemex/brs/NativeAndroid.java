package jp.valbemex.brs;

public class NativeAndroid {
	
	public static void callEngine(final String func, final String arg){
		// Escaped slashes arrive unescaped ("\/" becomes "/"); every other JSON escape, an escaped
		// backslash before a slash included, is passed on as it is.
		callEngineCpp(func, arg.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\/", "$1/"));
	}
	
	/**
	 * エンジン(C++)側の関数を呼ぶ
	 * @param func_name 関数名
	 * @param arg 引数
	 */
	public static native void callEngineCpp(final String func_name, final String arg);
}
