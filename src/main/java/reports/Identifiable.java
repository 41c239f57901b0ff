/*
 * Single accessor that gives a report row its string identifier.
 */
package reports;

public interface Identifiable {
	String getID();
}
