/*
 * Keeps signed web resource bundles in app-private storage and chooses which one the app serves.
 * checkAndStage downloads a signed manifest envelope and its archive, checks signature, contract
 * fields, size and SHA-256, extracts into a random stage folder, renames it to a folder named by
 * sequence and hash, revalidates it and records it as pending. On a later launch prepareLaunch
 * promotes pending to active with awaitingReady set. It rolls back to previous if markReady never
 * ran, and falls back to packaged assets when no bundle validates. The preference slots active,
 * previous, pending, highestSequence, awaitingReady and status are the shared state.
 */
package cn.ralvivik.app.hybridtrial;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads signed web resource bundles into private storage and selects the
 * bundle served at launch, falling back to the previous or built-in resources.
 */
final class ResourceUpdater {
  private static final String ORIGIN = "https://resources.example";
  private static final String PREFIX = "/downloads/android/resources/preview/";
  /**
   * When supplied, replaces the HTTPS fetch but still passes through the path checks and the size
   * cap.
   */
  interface Download { byte[] get(String path, int maximum) throws IOException; }
  private final Context context; private final SharedPreferences state; private final File root;
  /**
   * active is the bundle folder open() reads from, or null for packaged assets; checking stops
   * overlapping checkAndStage runs.
   */
  private final Download testTransport; private File active; private boolean checking;

  ResourceUpdater(Context context) { this(context, null); }

  ResourceUpdater(Context context, Download testTransport) {
    this.context = context; this.testTransport = testTransport;
    root = new File(context.getFilesDir(), "signed-web-resources");
    state = context.getSharedPreferences("signed-web-resources", Context.MODE_PRIVATE);
  }

  private byte[] download(String path, int maximum) throws IOException {
    // Paths outside PREFIX, or with traversal, percent-encoding, a query, a fragment or a
    // backslash, are refused, so ORIGIN plus path names only a file under the fixed download
    // directory.
    if (!path.startsWith(PREFIX) || path.contains("..") || path.contains("%")
        || path.contains("?") || path.contains("#") || path.contains("\\"))
      throw new IOException("Unsafe resource origin");
    if (testTransport != null) {
      byte[] result = testTransport.get(path, maximum);
      // The test transport's bytes get the same cap that the network path passes to bounded.
      if (result.length > maximum) throw new IOException("Resource exceeds size limit");
      return result;
    }
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
    // Redirects are not followed, so a 3xx response fails the 200 check below instead of reaching
    // another host.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5000); connection.setReadTimeout(10000);
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Resource update unavailable");
      try (InputStream network = connection.getInputStream()) { return SignedResourceSecurity.bounded(network, maximum); }
    } finally { connection.disconnect(); }
  }

  private JSONObject payload(byte[] envelopeBytes) throws Exception {
    JSONObject envelope = new JSONObject(new String(envelopeBytes, "UTF-8"));
    byte[] payloadBytes = Base64.getDecoder().decode(envelope.getString("payload"));
    // The signature covers the decoded payload bytes, not the envelope JSON; the payload's fields
    // are parsed only after it verifies.
    if (!SignedResourceSecurity.verify(payloadBytes,
        Base64.getDecoder().decode(envelope.getString("signature"))))
      throw new IOException("Resource signature invalid");
    JSONObject value = new JSONObject(new String(payloadBytes, "UTF-8"));
    // Every fixed field must match exactly, and sequence must lie between the build's minimum and
    // 9007199254740991, which equals 2^53 - 1.
    if (!"ralvivik-web-update-v1".equals(value.getString("format"))
        || !"preview".equals(value.getString("channel"))
        || !"cn.ralvivik.app.preview".equals(value.getString("applicationId"))
        || !"0.7.0".equals(value.getString("dataLayerVersion"))
        || !"0.7.7".equals(value.getString("schemaVersion"))
        || value.getInt("resourceFormat") != 1
        || value.getLong("sequence") < BuildConfig.MIN_RESOURCE_SEQUENCE
        || value.getLong("sequence") > 9007199254740991L)
      throw new IOException("Resource contract incompatible");
    if (!ChannelContract.accepts(value.getString("channel"), value.getString("applicationId"),
        value.getString("archivePath"), value.getLong("sequence"), value.getString("archiveSha256"),
        value.getInt("minimumNativeCode")))
      throw new IOException("Wrong update channel or native contract");
    // A manifest needing a newer native build than this one is refused, leaving the current
    // resources in use.
    if (value.getInt("minimumNativeCode") > BuildConfig.VERSION_CODE)
      throw new IOException("Native APK update required");
    return value;
  }

  private Map<String, String> hashes(JSONObject manifest) throws JSONException, IOException {
    JSONArray files = manifest.getJSONArray("files"); Map<String, String> result = new LinkedHashMap<>();
    // More than 64 entries is rejected, and a duplicate path is caught because put returns the
    // earlier hash.
    if (files.length() > 64) throw new IOException("Too many resource files");
    for (int index = 0; index < files.length(); index++) {
      JSONObject item = files.getJSONObject(index); String path = item.getString("path");
      if (!SignedResourceSecurity.validPath(path) || result.put(path, item.getString("sha256")) != null)
        throw new IOException("Unsafe resource file list");
    }
    SignedResourceSecurity.validateHashes(result);
    return result;
  }

  private File folder(String bundle) throws IOException {
    // Example: bundle-12- followed by 64 lowercase hex digits passes; a sequence of 0 or with a
    // leading zero, uppercase hex or any extra character fails, since matches needs the whole
    // string.
    if (!bundle.matches("bundle-[1-9][0-9]*-[a-f0-9]{64}"))
      throw new IOException("Unsafe bundle identity");
    File result = new File(root, bundle);
    // The appended separator stops a folder whose path merely begins with the root's name from
    // passing as inside it.
    if (!result.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
      throw new IOException("Unsafe bundle folder");
    return result;
  }

  /**
   * Rebuilds trust from stored files alone: the manifest's signature and contract, a folder name
   * equal to bundle-sequence-archiveSha256, each listed file's hash, the allowlist and
   * versions.json; any exception counts as invalid.
   */
  private boolean valid(File bundleFolder) {
    try {
      JSONObject manifest = payload(read(new File(bundleFolder, "signed-manifest.json"), 393216));
      if (!bundleFolder.getName().equals("bundle-" + manifest.getLong("sequence") + "-"
          + manifest.getString("archiveSha256"))) return false;
      Map<String, String> files = hashes(manifest);
      for (Map.Entry<String, String> file : files.entrySet())
        if (!SignedResourceSecurity.sha256(read(new File(bundleFolder, file.getKey()), 12582912))
            .equals(file.getValue())) return false;
      Set<String> approved = new HashSet<>();
      for (String line : new String(read(new File(bundleFolder, "allowlist.txt"),
          16384), "UTF-8").split("\\n")) {
        if (line.isEmpty()) continue;
        // Example: /__android_bundle__/index.html maps to app/index.html, and
        // /assets/v07-public/x.png to assets/v07-public/x.png; any other line maps to the empty
        // path and must then pass validPath. approved.add rejects a repeated line.
        String publicPath = line.startsWith("/__android_bundle__/")
            ? "app/" + line.substring("/__android_bundle__/".length())
            : line.startsWith("/assets/v07-public/") ? line.substring(1) : "";
        if (!SignedResourceSecurity.validPath(publicPath) || !files.containsKey(publicPath)
            || !approved.add(publicPath)) return false;
      }
      Set<String> assets = new HashSet<>(files.keySet());
      assets.remove("allowlist.txt"); assets.remove("versions.json");
      // The allowlist must name exactly the listed files other than allowlist.txt and
      // versions.json, no more and no fewer.
      if (!approved.equals(assets)) return false;
      JSONObject versions = new JSONObject(new String(read(new File(bundleFolder, "versions.json"),
          16384), "UTF-8"));
      return "preview".equals(versions.getString("channel"))
          && "cn.ralvivik.app.preview".equals(versions.getString("applicationId"))
          && versions.getInt("androidVersionCode") == manifest.getInt("minimumNativeCode")
          && versions.getString("bundledAppVersion").equals(manifest.getString("bundledAppVersion"))
          && versions.getString("minimumServerAppVersion").equals(manifest.getString("minimumServerAppVersion"))
          && versions.getString("dataLayerVersion").equals(manifest.getString("dataLayerVersion"))
          && versions.getString("schemaVersion").equals(manifest.getString("schemaVersion"));
    } catch (Exception reason) { return false; }
  }

  private static byte[] read(File file, int maximum) throws IOException {
    try (InputStream input = new FileInputStream(file)) {
      return SignedResourceSecurity.bounded(input, maximum);
    }
  }

  /** Recursively remove only a path inside the private signed-resource root. */
  private void removePrivate(File target) throws IOException {
    String rootPath = root.getAbsoluteFile().toPath().normalize().toString();
    // Both paths are normalized, not canonicalized, so a symlink is judged and deleted as itself,
    // and a root reached through a symlinked path still matches. The walk below never descends
    // into a symlink.
    if (!target.getAbsoluteFile().toPath().normalize().toString()
        .startsWith(rootPath + File.separator)) throw new IOException("Cleanup escapes private resource root");
    if (!Files.isSymbolicLink(target.toPath()) && target.isDirectory()) {
      File[] entries = target.listFiles();
      // A null listing aborts the removal with an exception instead of deleting a directory whose
      // contents were not seen.
      if (entries == null) throw new IOException("Cannot list resource directory");
      for (File entry : entries) removePrivate(entry);
    }
    Files.deleteIfExists(target.toPath());
  }

  private void cleanup() {
    Set<String> keep = new HashSet<>();
    // Folders named in any of the three slots are kept; an empty slot adds only the empty string,
    // which no bundle name matches.
    for (String slot : new String[]{"active", "previous", "pending"})
      keep.add(state.getString(slot, ""));
    File[] children = root.listFiles(); if (children == null) return;
    for (File child : children) {
      String name = child.getName();
      boolean bundle = name.matches("bundle-[1-9][0-9]*-[a-f0-9]{64}") && !keep.contains(name);
      // Stage folders left behind by an interrupted download expire after a day.
      boolean staleStage = name.matches("stage-[a-f0-9-]{36}")
          && System.currentTimeMillis() - child.lastModified() > 24L * 3600_000L;
      if (bundle || staleStage) {
        // Failures are ignored so one stuck folder does not stop the rest from being removed.
        try { removePrivate(child); } catch (IOException ignored) {}
      }
    }
  }

  synchronized void prepareLaunch() {
    try {
      // A still-set awaitingReady means the bundle promoted last launch never reached markReady,
      // so active reverts to previous before anything else.
      if (state.getBoolean("awaitingReady", false))
        state.edit().putString("active", state.getString("previous", ""))
            .putBoolean("awaitingReady", false)
            .putString("status", "上次资源未正常启动，已回退").commit();
      String pending = state.getString("pending", "");
      // A valid pending bundle becomes active and the old active becomes previous, with
      // awaitingReady set so a failed start rolls back next time; an invalid pending entry is
      // simply dropped.
      if (!pending.isEmpty() && valid(folder(pending)))
        state.edit().putString("previous", state.getString("active", "")).putString("active", pending)
            .remove("pending").putBoolean("awaitingReady", true).putString("status", "已启用签名资源更新").commit();
      else if (!pending.isEmpty()) state.edit().remove("pending").commit();
      String current = state.getString("active", "");
      // If active fails validation, previous is tried; when neither validates, the active slot is
      // emptied and open() serves packaged assets.
      if (!current.isEmpty() && valid(folder(current))) active = folder(current);
      else { active = null; String previous = state.getString("previous", "");
        if (!previous.isEmpty() && valid(folder(previous))) active = folder(previous);
        state.edit().putString("active", active == null ? "" : previous).putBoolean("awaitingReady", false)
            .putString("status", current.isEmpty() ? state.getString("status", "自动检查更新") : "资源校验失败，已使用回退资源").commit(); }
    } catch (Exception reason) { active = null; state.edit().remove("active").remove("pending")
        .putBoolean("awaitingReady", false).commit(); }
    // Runs after the slots settle, so the folders just chosen are kept.
    cleanup();
  }

  synchronized InputStream open(String path) throws IOException {
    if (!SignedResourceSecurity.validPath(path)) throw new IOException("Unapproved resource path");
    // Packaged files sit under bundle/ in the APK assets; a signed bundle holds the same relative
    // paths directly in its folder.
    return active == null ? context.getAssets().open("bundle/" + path)
        : new FileInputStream(new File(active, path));
  }

  /**
   * Clearing awaitingReady keeps the promoted bundle active at the next prepareLaunch instead of
   * rolling back to previous.
   */
  synchronized void markReady() { state.edit().putBoolean("awaitingReady", false).commit(); }

  synchronized String status() {
    // Example: a folder bundle-12-<hash> shows 12, the second hyphen-separated part.
    return (active == null ? "内置资源" : "签名资源 " + active.getName().split("-")[1]) + " · "
        + state.getString("status", "自动检查更新");
  }

  void checkAndStage() {
    // Only one fixed package checks for updates; any other package returns at once.
    if (!"cn.ralvivik.app.preview".equals(context.getPackageName())) return;
    // The flag is tested and set under the lock, so a second concurrent call returns immediately;
    // finally clears it.
    synchronized (this) { if (checking) return; checking = true; }
    File stage = null;
    try {
      byte[] envelopeBytes = download(PREFIX + "latest.json", 393216);
      JSONObject manifest = payload(envelopeBytes); long sequence = manifest.getLong("sequence");
      // A sequence not above highestSequence (default 1) downloads nothing and only updates the
      // status text.
      if (sequence <= state.getLong("highestSequence", 1)) {
        String status = !state.getString("pending", "").isEmpty() ? "新资源已下载，下次打开生效"
            : active != null && active.getName().startsWith("bundle-" + sequence + "-") ? "已是最新签名资源" : "已忽略旧资源，继续使用本机资源";
        state.edit().putString("status", status).apply(); return; }
      int bytes = manifest.getInt("archiveBytes"); String hash = manifest.getString("archiveSha256");
      // The signed size is checked before downloading, against the same cap the download uses.
      if (bytes <= 0 || bytes > SignedResourceSecurity.MAX_ARCHIVE || !hash.matches("[a-f0-9]{64}"))
        throw new IOException("Invalid resource archive size");
      byte[] archiveBytes = download(manifest.getString("archivePath"), SignedResourceSecurity.MAX_ARCHIVE);
      // The archive's exact length and its hash must both equal the signed values.
      if (archiveBytes.length != bytes || !SignedResourceSecurity.sha256(archiveBytes).equals(hash))
        throw new IOException("Resource archive hash mismatch");
      String bundle = "bundle-" + sequence + "-" + hash;
      if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create private resource directory");
      // A random name keeps leftover stages apart; cleanup removes stale ones after a day.
      stage = new File(root, "stage-" + UUID.randomUUID());
      SignedResourceSecurity.extract(archiveBytes, stage, hashes(manifest));
      try (FileOutputStream output = new FileOutputStream(
          new File(stage, "signed-manifest.json"))) {
        output.write(envelopeBytes);
        // The envelope is synced to disk before the rename, so the stored manifest is written out
        // by the time the folder takes its final name.
        output.getFD().sync();
      }
      File destination = folder(bundle);
      // An existing destination, a failed rename or a failed revalidation aborts; a renamed folder
      // that fails validation sits in no slot, so cleanup later removes it.
      if (destination.exists() || !stage.renameTo(destination) || !valid(destination))
        throw new IOException("Resource staging invalid"); stage = null;
      synchronized (this) {
        // Rechecked under the lock before recording; a failed commit is reported as an error,
        // leaving pending unchanged.
        if (sequence <= state.getLong("highestSequence", 1)) return;
        if (!state.edit().putString("pending", bundle).putLong("highestSequence", sequence)
            .putString("status", "新资源已下载，下次打开生效").commit())
          throw new IOException("Cannot persist resource activation"); }
    } catch (Exception reason) {
      state.edit().putString("status", "更新检查未完成，继续使用本机资源").apply(); }
    finally {
      if (stage != null && stage.exists()) try { removePrivate(stage); } catch (IOException ignored) {}
      // Cleanup after every run also removes a bundle staged here but never recorded in a slot.
      synchronized (this) { checking = false; cleanup(); } }
  }
}
