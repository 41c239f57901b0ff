package enums;

/**
 * Kinds of failure that utils.Logger knows how to describe.
 */
public enum StandardError {
	MARKING, DATA, FILE, JAVA, SYSTEM, CONNECTION, SERVER
}
