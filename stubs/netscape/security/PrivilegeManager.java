// A stand-in for the Netscape browser's privilege class: outside a browser a Java program
// already holds the privilege to connect, so enabling one always succeeds.
package netscape.security;

public class PrivilegeManager {
	/**
	 * Never throws here, unlike in Netscape, where a denied privilege throws
	 * ForbiddenTargetException.
	 */
	public static void enablePrivilege(String target) {
	}
}
