/*
 * Holds one firmware entry (version, signature, download URL) and compares versions by build
 * number.
 */
package unnamed;

public class FirmwareInfo {

    private String version;

    private String signature;

    private String url;

    public FirmwareInfo() {}

    /**
     * Takes the third dot-separated part as an integer, e.g. "2.00.1234" gives 1234; fewer than
     * three parts or a non-numeric third part throws.
     */
    private int parseBuildNumber(final String version) {
        return Integer.parseInt(version.split("\\.")[2]);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public boolean isNewerThan(final String compareVersion) {
        return parseBuildNumber(version) > parseBuildNumber(compareVersion);
    }
}
