/*
 * Logs at error level with stack trace; a null message prints as "null".
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {

	public static void log(Exception ex) {
		Log.e("ErrorLogger", String.valueOf(ex.getMessage()), ex);
	}
}
