/*
 * Checks SignedResourceSecurity's static helpers without an Android runtime: path validation,
 * bounded reads, RSA signature checks with Forged's key, and extract(). extract() must write
 * exactly the archive entries that a hash manifest lists.
 */
package cn.ralvivik.app.hybridtrial;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignedResourceSecurityTest {
  /**
   * Every staging directory lives here and is removed after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void validPathAcceptsOnlyTheBundleLayout() {
    // Accepted: the two top-level files, app files, and assets under v07-public, including a
    // hashed name with 64 hex characters.
    for (String path : new String[] {"versions.json", "allowlist.txt", "app/index.html", "app/cache.js",
        "app/online.css", "assets/v07-public/v07-app-" + "ab".repeat(32) + ".js",
        "assets/v07-public/figma-home-hero.webp"}) {
      assertTrue(path, SignedResourceSecurity.validPath(path));
    }
    // Refused: null, an absolute path, ../, a backslash, percent-encoding, an app name outside the
    // layout, a hashed name with only three hex characters, and a 244-character path.
    for (String path : new String[] {null, "/app/index.html", "app/../versions.json", "app\\index.html",
        "app/%69ndex.html", "app/other.js", "assets/v07-public/v07-app-abc.js", "app/" + "a".repeat(240)}) {
      assertFalse(path, SignedResourceSecurity.validPath(path));
    }
  }

  @Test
  public void boundedFailsPastItsLimit() throws IOException {
    byte[] data = new byte[10_000];
    // A stream exactly at the limit is read in full; a limit one byte lower throws.
    assertArrayEquals(data, SignedResourceSecurity.bounded(new ByteArrayInputStream(data), 10_000));
    assertThrows(IOException.class,
        () -> SignedResourceSecurity.bounded(new ByteArrayInputStream(data), 9_999));
  }

  @Test
  public void verifyAcceptsOnlyTheKeysOwnSignatureOverTheseBytes() throws Exception {
    byte[] payload = "{\"sequence\":20}".getBytes(UTF_8);
    byte[] signature = Forged.sign(payload);
    byte[] key = Forged.KEYS.getPublic().getEncoded();
    assertTrue(SignedResourceSecurity.verify(payload, signature, key));
    assertFalse(SignedResourceSecurity.verify("{\"sequence\":21}".getBytes(UTF_8), signature, key));
    // The overload that takes no key does not accept Forged's signature.
    assertFalse(SignedResourceSecurity.verify(payload, signature));
    // A payload of 256 KiB plus one byte (262,145 bytes) is refused even with a valid signature.
    byte[] large = new byte[256 * 1024 + 1];
    assertFalse(SignedResourceSecurity.verify(large, Forged.sign(large), key));
  }

  @Test
  public void extractWritesTheListedFiles() throws Exception {
    Map<String, byte[]> files = Forged.files();
    File staging = new File(folder.getRoot(), "stage");
    // Each file comes out byte for byte at its own path under staging, which extract() creates.
    SignedResourceSecurity.extract(Forged.zip(files), staging, Forged.hashes(files));
    for (Map.Entry<String, byte[]> file : files.entrySet()) {
      assertArrayEquals(file.getValue(), Files.readAllBytes(new File(staging, file.getKey()).toPath()));
    }
  }

  @Test
  public void extractRefusesAnArchiveThatDiffersFromItsManifest() throws Exception {
    Map<String, byte[]> files = Forged.files();
    Map<String, String> hashes = Forged.hashes(files);
    byte[] archive = Forged.zip(files);
    Map<String, String> mismatch = Forged.hashes(files);
    // cache.js gets reader.js's hash; their bodies differ because each body holds its own name.
    mismatch.put("app/cache.js", hashes.get("app/reader.js"));
    Map<String, byte[]> extra = Forged.files();
    extra.put("app/online.css", new byte[1]);
    Map<String, byte[]> twice = Forged.files();
    // The entry is zipped under a same-length name, then the name bytes are swapped in place.
    // ISO-8859-1 maps every byte to one char and back, so the archive stays readable but holds
    // index.html twice.
    twice.put("app/indeX.html", files.get("app/index.html"));
    byte[] duplicate = new String(Forged.zip(twice), ISO_8859_1)
        .replace("app/indeX.html", "app/index.html").getBytes(ISO_8859_1);
    Map<String, byte[]> missing = Forged.files();
    missing.remove("app/contract.js");
    assertRefused(archive, mismatch, "Resource hash mismatch");
    assertRefused(Forged.zip(extra), hashes, "Unexpected or duplicate archive entry");
    assertRefused(duplicate, hashes, "Unexpected or duplicate archive entry");
    assertRefused(Forged.zip(missing), hashes, "Incomplete resource archive");
    // A directory that already exists is refused, even with a good archive.
    File existing = folder.newFolder("existing");
    IOException error = assertThrows(IOException.class,
        () -> SignedResourceSecurity.extract(archive, existing, hashes));
    assertEquals("Never overwrite a resource directory", error.getMessage());
  }

  private void assertRefused(byte[] archive, Map<String, String> hashes, String reason)
      throws IOException {
    // A new staging path that does not exist yet, each time, so the existing-directory rule cannot
    // answer first.
    File staging = new File(folder.newFolder(), "stage");
    IOException error = assertThrows(IOException.class,
        () -> SignedResourceSecurity.extract(archive, staging, hashes));
    assertEquals(reason, error.getMessage());
  }
}
