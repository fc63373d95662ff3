/*
 * Decides whether a server's health report suits the bundled app, using strict three-part numeric
 * versions. All five versions must parse, the channel must be "cloud", the data layers must match,
 * and the server must be at least the minimum. A published bundle floor must not exceed the
 * bundled version.
 */
package cn.ralvivik.app.hybridtrial;

/** Compatibility predicate used by HybridActivity. */
final class HybridCompatibility {

  private HybridCompatibility() {}

  /**
   * "1.2.3" gives [1,2,3]; "1.2" or "v1.2.3" give null, and so does an out-of-range part such as
   * "3000000000.0.0".
   */
  private static int[] version(String value) {
    if (value == null || !value.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
      return null;
    }
    String[] parts = value.split("\\.");
    int[] numbers = new int[3];
    try {
      for (int index = 0; index < 3; index++) {
        numbers[index] = Integer.parseInt(parts[index]);
      }
    } catch (NumberFormatException error) {
      return null;
    }
    return numbers;
  }

  /**
   * Compares component by component; both arrays come from version and have length 3. For example,
   * [1,10,0] is greater than [1,9,5].
   */
  private static int compare(int[] left, int[] right) {
    for (int index = 0; index < left.length; index++) {
      if (left[index] != right[index]) {
        return Integer.compare(left[index], right[index]);
      }
    }
    return 0;
  }

  static boolean accepts(
      String bundledApp,
      String minServerApp,
      String expectedDataLayer,
      String reportedApp,
      String reportedDataLayer,
      String reportedChannel,
      String minimumAndroidBundle) {
    int[] bundled = version(bundledApp);
    int[] minimum = version(minServerApp);
    int[] reported = version(reportedApp);
    int[] expected = version(expectedDataLayer);
    int[] remote = version(reportedDataLayer);
    if (bundled == null
        || minimum == null
        || reported == null
        || expected == null
        || remote == null
        || !"cloud".equals(reportedChannel)
        || !expectedDataLayer.equals(reportedDataLayer)
        || compare(reported, minimum) < 0) {
      return false;
    }
    // Servers that publish no Android bundle floor are accepted.
    if (minimumAndroidBundle == null) {
      return true;
    }
    int[] reportedMinimum = version(minimumAndroidBundle);
    // A floor that does not parse, such as an empty string, rejects.
    return reportedMinimum != null && compare(bundled, reportedMinimum) >= 0;
  }
}
