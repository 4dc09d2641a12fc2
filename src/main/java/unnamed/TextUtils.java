/*
 * Null-or-empty check and a long parse that falls back to zero.
 */
package unnamed;

import ru.elrivik.upnpstack.util.Debug;

/**
 * Утилиты для работы со строковыми значениями.
 *
 */
public final class TextUtils {

	public static final boolean isNotEmpty(final String text) {
		return text != null && text.length() > 0;
	}

	public static final long parseLongOrZero(final String text) {
		long value = 0;
		try {
			value = Long.parseLong(text);
		} catch (Exception ex) {
			// Null, non-numeric or overflowing text gives 0 after a logged warning.
			Debug.warning(ex);
		}
		return value;
	}
}
