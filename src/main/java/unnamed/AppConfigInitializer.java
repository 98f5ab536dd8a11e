/*
 * Fills BuildInfo's static version, build date and build time fields from fixed literal values.
 */
package unnamed;

public final class AppConfigInitializer {
	
	public static void initConstants() {
		BuildInfo.appVersion = "intervals";
		BuildInfo.buildDate = Integer.parseInt("20100430");
		BuildInfo.buildTime = Integer.parseInt("1502");
	}
	
}
