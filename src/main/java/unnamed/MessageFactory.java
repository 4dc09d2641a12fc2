/*
 * Obtains a pooled Message with only its what code set and no target.
 */
package unnamed;

import android.os.Message;

public final class MessageFactory {

	public static Message obtain(final int what) {
		return Message.obtain(null, what);
	}
}
