/*
 * Uncaught-exception handler that appends a crash report to a file on mounted external storage,
 * then passes the exception to the handler that was the default when this object was constructed.
 * Because that handler is captured in the constructor, this object must be created before it is
 * installed as the default.
 */
package unnamed;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

public class CrashLogger implements UncaughtExceptionHandler {

	private final UncaughtExceptionHandler defaultHandler;

	private Throwable lastThrowable;

	public CrashLogger() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Starts as a fresh placeholder Throwable, so the first real exception never equals it.
		lastThrowable = new Throwable();
	}

	private File getLogFile() {
		File result = null;

		// When external storage is not mounted this returns null, and writeLog writes nothing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			File sdCard = Environment.getExternalStorageDirectory();
			File path = new File(sdCard, "AirWemo");

			if (!path.exists()) {
				path.mkdirs();
			}

			result = new File(path, "/airwemo_exception.log");
		}

		return result;
	}

	private void writeLog(Thread thread, Throwable throwable) {

		PrintWriter pw = null;
		try {
			File f = getLogFile();
			if (f != null) {
                
                // Once the log reaches the fixed byte limit it is deleted, so the append below
                // starts a new file.
                if ((f.exists()) && (f.length() >= 10485790L)) {
                    f.delete();
                }

				pw = new PrintWriter(new FileWriter(f, true));
				pw.print(String.format(
						"%s\r\n\r\n" +
						"Thread: %d\r\n\r\n" +
						"Message:\r\n\r\n" +
						"%s\r\n\r\n" +
						"Stack Trace:\r\n\r\n" +
						"%s"
						, new Date(), thread.getId(), throwable.getMessage(), Log.getStackTraceString(throwable)));
				pw.print("\n\n---------------------------------------------------------------------------\n\n");
			}
		} catch (Exception e) {
			AppLog.logError("UncaughtExceptionHandler", e.getMessage());
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}

	}

	public void uncaughtException(Thread thread, Throwable ex) {

		// Throwable does not override equals, so this is an identity check. A second delivery of
		// the same exception object is neither written nor forwarded again.
		if (!lastThrowable.equals(ex)) {
			lastThrowable = ex;

			writeLog(thread, ex);

			defaultHandler.uncaughtException(thread, ex);
		}

	}

}
