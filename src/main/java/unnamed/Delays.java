/*
 * Sleeps the current thread for a random 0 to maxTime-1 milliseconds, restoring the interrupt flag
 * if woken early.
 */
package unnamed;

/**
 * Утилиты для задержек выполнения.
 *
 */
public final class Delays {

	public static final void sleepRandom(final int maxTime) {
		final long sleepTime = (int)(Math.random() * maxTime);
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
