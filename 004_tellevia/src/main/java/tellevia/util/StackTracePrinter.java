/*
 * Prints the caller's current stack trace to standard error.
 */
package tellevia.util;

public class StackTracePrinter {
	public static void print() {
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
