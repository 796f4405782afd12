/*
 * Holds the application's version string as one shared constant.
 */
package app.config;

public interface AppVersion {
	public static final String version = "1.2.5";
}
