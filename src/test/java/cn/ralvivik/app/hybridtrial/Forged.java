/*
 * Builds an update that is correct except for its signing key. files() makes a fixed bundle,
 * hashes() and zip() turn that bundle into a manifest list and an archive, and envelope() wraps
 * the contract fields and the list in a latest.json signed by sign() with KEYS. LinkedHashMap
 * keeps insertion order, so the archive entries and the manifest list come out in the same order.
 */
package cn.ralvivik.app.hybridtrial;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** A resource bundle that is right in every part but its signature, made with a key of the test's. */
final class Forged {
  /** The bundled versions.json, which a signed bundle's must match field for field. */
  private static final Path VERSIONS = Paths.get("src/main/assets/bundle/versions.json");
  /**
   * Generated once when the class loads, so every signature made in one run checks against the
   * same public key, the one handed to verify in SignedResourceSecurityTest.
   */
  static final KeyPair KEYS = keys();

  private Forged() {}

  private static KeyPair keys() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (GeneralSecurityException error) {
      throw new IllegalStateException(error);
    }
  }

  static Map<String, byte[]> files() throws IOException {
    Map<String, byte[]> files = new LinkedHashMap<>();
    StringBuilder allowlist = new StringBuilder();
    for (String name : new String[] {"index.html", "offline.html", "cache.js", "thumbnails.js",
        "online.js", "reader.js", "integrated.js", "contract.js"}) {
      // Each app file's body is an HTML comment holding its own name, so no two files share a
      // hash; each name also gets one newline-terminated allowlist line under
      // /__android_bundle__/.
      files.put("app/" + name, ("<!-- " + name + " -->").getBytes(UTF_8));
      allowlist.append("/__android_bundle__/").append(name).append('\n');
    }
    files.put("allowlist.txt", allowlist.toString().getBytes(UTF_8));
    // The relative path resolves against the working directory, so the tests must run from the
    // directory that holds src/main.
    files.put("versions.json", Files.readAllBytes(VERSIONS));
    return files;
  }

  static Map<String, String> hashes(Map<String, byte[]> files) throws GeneralSecurityException {
    Map<String, String> hashes = new LinkedHashMap<>();
    for (Map.Entry<String, byte[]> file : files.entrySet()) {
      hashes.put(file.getKey(), SignedResourceSecurity.sha256(file.getValue()));
    }
    return hashes;
  }

  static byte[] zip(Map<String, byte[]> files) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the ZipOutputStream writes the central directory, so the bytes are read only after
    // the try block ends.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> file : files.entrySet()) {
        zip.putNextEntry(new ZipEntry(file.getKey()));
        zip.write(file.getValue());
      }
    }
    return bytes.toByteArray();
  }

  static byte[] sign(byte[] payload) throws GeneralSecurityException {
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(KEYS.getPrivate());
    signer.update(payload);
    return signer.sign();
  }

  /** latest.json for the archive: the channel contract's fields, signed with the test's key. */
  static byte[] envelope(long sequence, byte[] archive) throws Exception {
    // The archive's hash goes into both archivePath and archiveSha256, in the same name shape that
    // path() builds in ChannelContractTest.
    String sha = SignedResourceSecurity.sha256(archive);
    JSONObject payload = new JSONObject(Files.readString(VERSIONS))
        .put("format", "ralvivik-web-update-v1").put("resourceFormat", 1).put("sequence", sequence)
        .put("archivePath", BuildConfig.UPDATE_PREFIX + "web-" + sequence + "-" + sha + ".zip")
        .put("archiveSha256", sha).put("archiveBytes", archive.length)
        .put("minimumNativeCode", BuildConfig.VERSION_CODE);
    JSONArray list = new JSONArray();
    // The list hashes a fresh files(), not the given archive, so the two agree only when that
    // archive was zipped from files().
    for (Map.Entry<String, String> file : hashes(files()).entrySet()) {
      list.put(new JSONObject().put("path", file.getKey()).put("sha256", file.getValue()));
    }
    byte[] bytes = payload.put("files", list).toString().getBytes(UTF_8);
    // The signature covers the exact UTF-8 payload bytes, and both travel Base64-encoded in the
    // outer object.
    return new JSONObject()
        .put("payload", Base64.getEncoder().encodeToString(bytes))
        .put("signature", Base64.getEncoder().encodeToString(sign(bytes)))
        .toString().getBytes(UTF_8);
  }
}
