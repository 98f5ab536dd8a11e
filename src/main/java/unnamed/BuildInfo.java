/*
 * Static build values; buildDate and buildTime are parsed from digit strings when the class loads,
 * so a non-numeric string fails class initialisation.
 */
package unnamed;

/**
 * Special strings populated by the build process
 * 
 */
public final class BuildInfo {

    public static String appVersion = "";
    public static String licence;
    public static int buildDate = Integer.parseInt(
    
            "20100430"
            
            );
    public static int buildTime = Integer.parseInt(
    
            "1455"
            
            );

}
