// Stand-in for the Android platform class android.os.Build (only the fields cu reads). As on
// Android, the values come from the system properties ro.product.model and
// ro.build.version.release, and are "unknown" where these are not set.
package android.os;

public class Build {
  /**
   * JVM properties here; Android reads its own system properties.
   */
  public static final String MODEL = System.getProperty("ro.product.model", "unknown");

  public static class VERSION {
    public static final String RELEASE = System.getProperty("ro.build.version.release", "unknown");
  }
}
