/*
 * Checks a resource update manifest against this build's constants: channel, application id,
 * sequence range, hash format, APK floor and the exact download path must all agree.
 */
package cn.ralvivik.app.hybridtrial;

final class ChannelContract {
  static boolean accepts(
      String manifestChannel,
      String manifestApplicationId,
      String resourcePath,
      long resourceSequence,
      String resourceSha256,
      int minSupportedApkCode) {
    // Every test must hold, in this order. The upper sequence bound is 2^53−1, the largest integer
    // a double holds exactly. The path is rebuilt from sequence and hash, so sequence 15 with hash
    // h must equal /downloads/android/resources/preview/web-15-h.zip.
    return BuildConfig.UPDATE_CHANNEL.equals(manifestChannel)
        && BuildConfig.UPDATE_APPLICATION_ID.equals(manifestApplicationId)
        && ("release".equals(BuildConfig.UPDATE_CHANNEL)
            || "preview".equals(BuildConfig.UPDATE_CHANNEL))
        && resourceSequence >= BuildConfig.MIN_RESOURCE_SEQUENCE
        && resourceSequence <= 9_007_199_254_740_991L
        && resourceSha256 != null
        && resourceSha256.matches("[a-f0-9]{64}")
        && minSupportedApkCode > 0
        && minSupportedApkCode <= BuildConfig.VERSION_CODE
        && (BuildConfig.UPDATE_PREFIX + "web-" + resourceSequence + "-" + resourceSha256 + ".zip")
            .equals(resourcePath);
  }
}
