/*
 * Logging entry points whose two methods have empty bodies and do nothing.
 */
package unnamed;

public final class AppLog {

	private static boolean enabled = false;

	public static void log(Object tag, Object msg) {
	}

	public static void logError(Object tag, Object msg) {
	}

}
