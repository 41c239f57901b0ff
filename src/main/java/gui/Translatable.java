package gui;

/**
 * A screen whose texts come from the language table.
 */
public interface Translatable {
	void setLanguage(String[] language);
}
