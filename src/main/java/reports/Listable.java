/*
 * Positional accessor that returns one column value of a row by index.
 */
package reports;

public interface Listable {
	public Object getElement(final int c);
}
