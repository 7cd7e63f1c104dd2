/*
 * Holds three charset names as string constants for Java's encoding APIs; it cannot be
 * instantiated.
 */
package tellevia.util;

public class CharacerCodeConstant {
	private CharacerCodeConstant() {};

	public static final String JAVA_UTF8 = "UTF-8";
	public static final String JAVA_EUC_JP = "EUC-JP";
	public static final String JAVA_SHIFT_JIS = "Shift_JIS";
}
