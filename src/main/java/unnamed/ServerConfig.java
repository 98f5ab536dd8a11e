/*
 * Holds the host name and variant and picks a seed: two fixed host and variant pairs get fixed
 * seeds, while any other pair gets a new random int per instance, which CodeVerifier adds into its
 * decoding sum.
 */
package unnamed;

import java.util.Random;

public final class ServerConfig {

    public String hostName;
    public int variant;
    public String baseUrl;
    public int seed;

    public ServerConfig(String hostName, int variant) {
        this.hostName = hostName;
        this.variant = variant;
        init();
    }

    private void init() {
        if (hostName.equals("vendor-one.example") && variant == 1) {
            seed = 475;
        }
        else if (hostName.equals("partner-two.example") && variant == 2) {
            seed = 233;
        }
        else seed = new Random().nextInt();

    }

}
