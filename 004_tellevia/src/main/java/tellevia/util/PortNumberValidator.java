/*
 * Accepts port numbers from 1 to 65535; zero and negative values fail.
 */
package tellevia.util;

public class PortNumberValidator {
	public static boolean check(int port) {
		return (0 < port && port <= 65535);
	}
}
