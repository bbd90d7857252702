/*
 * Holds one mutable static recipient string, null until some caller assigns it.
 */
package routines;

public class SharedRecipient {
	 public static String recipient = null;
}
