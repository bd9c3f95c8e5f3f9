// Stand-in for the version information of the outside beldetia library: the project's version.
package com.beldetia.version;

public class VersionInfo {
    public static String getVersion() {
        return "1.0.0";
    }
}
