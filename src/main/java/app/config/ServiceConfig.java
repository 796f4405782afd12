/*
 * Exposes one shared string constant, serviceUrl, whose value is the text serviceURL.
 */
package app.config;

public interface ServiceConfig {
	public static final  String serviceUrl="serviceURL";
}
