package jp.valbemex.brs;

public class NativeAndroid {
	
	public static void callEngine(final String func, final String arg){
		// Every backslash is stripped from the argument before it reaches the engine, so JSON
		// escapes such as an escaped slash arrive unescaped.
		callEngineCpp(func, arg.replaceAll("\\\\", ""));
	}
	
	/**
	 * エンジン(C++)側の関数を呼ぶ
	 * @param func_name 関数名
	 * @param arg 引数
	 */
	public static native void callEngineCpp(final String func_name, final String arg);
}
