/*
 * Fixes the bundled app, the server minimum and the data-layer versions, and checks which server
 * answers HybridCompatibility.accepts takes.
 */
package cn.ralvivik.app.hybridtrial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HybridCompatibilityTest {
  /** The bundled side is versions.json's: app 1.0.1, server minimum 1.0.0, data layer 0.7.0. */
  private static boolean accepts(String app, String dataLayer, String channel, String floor) {
    return HybridCompatibility.accepts("1.0.1", "1.0.0", "0.7.0", app, dataLayer, channel, floor);
  }

  @Test
  public void acceptsStrictVersionsOnTheCloudChannelFromTheServerMinimumOn() {
    // Versions need exactly three plain numeric parts: two parts, a prerelease tag, an 11-digit
    // part or a leading zero each fail, and the bundled side is held to the same rule.
    assertTrue(accepts("1.0.0", "0.7.0", "cloud", null));
    assertFalse(accepts("1.0", "0.7.0", "cloud", null));
    assertFalse(accepts("1.0.0-beta", "0.7.0", "cloud", null));
    assertFalse(accepts("1.0.99999999999", "0.7.0", "cloud", null));
    assertFalse(HybridCompatibility.accepts("1.0", "1.0.0", "0.7.0", "1.0.0", "0.7.0", "cloud", null));
    assertFalse(accepts("1.0.0", "0.7.0", "preview", null));
    assertFalse(accepts("1.0.0", "0.07.0", "cloud", null));
    assertFalse(accepts("0.9.9", "0.7.0", "cloud", null));
    // Parts compare as numbers: 2.9.0 is below a 2.10.0 minimum.
    assertFalse(HybridCompatibility.accepts("1.0.1", "2.10.0", "0.7.0", "2.9.0", "0.7.0", "cloud", null));
    assertTrue(HybridCompatibility.accepts("1.0.1", "2.10.0", "0.7.0", "2.10.0", "0.7.0", "cloud", null));
  }

  @Test
  public void aPublishedAndroidBundleFloorMustParseAndBeMet() {
    // Null means no floor. An empty or non-version floor fails, and the floor is met by the
    // bundled 1.0.1, not by the server's 1.0.0.
    assertFalse(accepts("1.0.0", "0.7.0", "cloud", ""));
    assertFalse(accepts("1.0.0", "0.7.0", "cloud", "latest"));
    assertFalse(accepts("1.0.0", "0.7.0", "cloud", "1.0.2"));
    assertTrue(accepts("1.0.0", "0.7.0", "cloud", "1.0.1"));
  }
}
