// A stand-in for the Netscape browser's exception for a privilege that the user denied.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
}
