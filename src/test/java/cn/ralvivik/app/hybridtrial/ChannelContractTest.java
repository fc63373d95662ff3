/*
 * Changes one field at a time from a set that ChannelContract.accepts takes, and expects every
 * changed set to be refused, so each field must match this build.
 */
package cn.ralvivik.app.hybridtrial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChannelContractTest {
  /**
   * Sixty-four lowercase hex characters, the form of a SHA-256 digest written in hex.
   */
  private static final String SHA = "0123456789abcdef".repeat(4);

  private static String path(long sequence) {
    return BuildConfig.UPDATE_PREFIX + "web-" + sequence + "-" + SHA + ".zip";
  }

  @Test
  public void everyFieldMustMatchThisBuild() {
    assertTrue(ChannelContract.accepts("preview", "cn.ralvivik.app.preview", path(14), 14, SHA, 1000012));
    assertFalse(ChannelContract.accepts("release", "cn.ralvivik.app.preview", path(14), 14, SHA, 1000012));
    assertFalse(ChannelContract.accepts("preview", "cn.ralvivik.app", path(14), 14, SHA, 1000012));
    assertFalse(ChannelContract.accepts("preview", "cn.ralvivik.app.preview", path(13), 13, SHA, 1000012));
    // A sequence of 2^53 is refused even when the path and the field agree.
    assertFalse(ChannelContract.accepts("preview", "cn.ralvivik.app.preview",
        path(9_007_199_254_740_992L), 9_007_199_254_740_992L, SHA, 1000012));
    // Upper-case hex is refused even when the path and the field use the same text.
    assertFalse(ChannelContract.accepts("preview", "cn.ralvivik.app.preview",
        path(14).replace(SHA, SHA.toUpperCase()), 14, SHA.toUpperCase(), 1000012));
    // Only 1000012 passes: 0 and 1000013 both fail.
    assertFalse(ChannelContract.accepts("preview", "cn.ralvivik.app.preview", path(14), 14, SHA, 0));
    assertFalse(ChannelContract.accepts("preview", "cn.ralvivik.app.preview", path(14), 14, SHA, 1000013));
    // The sequence in the path must agree with the sequence field.
    assertFalse(ChannelContract.accepts("preview", "cn.ralvivik.app.preview", path(15), 14, SHA, 1000012));
  }
}
