/*
 * Holds the build identifier that Slush writes to /var/log/java_version.
 */
package com.fenlavan.slush;

public class BuildInfo {

	// Current version
	public static final String v = "04.07-1-gb493c43";

}
