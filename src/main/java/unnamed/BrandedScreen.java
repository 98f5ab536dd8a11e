package unnamed;

public abstract class BrandedScreen extends LicenceManager {
	private ServerConfig siteConfig = new ServerConfig("examplevendor.example", 1);

	public BrandedScreen(AppContext appContext){
		super(appContext);
	}
	public final String getVendorName(){
		return siteConfig.hostName;
	}
	public final ServerConfig getSettings(){
		return siteConfig;
	}
	public final String getProductName(){
		return "\nCopyright (c) 2010 Example Vendor\nAll rights reserved\n";
	}
	public final String formatKey(boolean colour){
		// A true flag selects the colour logo, and false selects the black-and-white one.
		return (colour) ? "/images/islogob.png" : "/images/islogobBW.png";
	}
}
