/*
 * Builds a log tag by prefixing a class's simple name with a fixed string.
 */
package cn.garmefen.androidpn;

public class LogUtil{
	
	public static String makeLogTag(Class cls) {
        return "Androidpn_" +  cls.getSimpleName();
    }

}
