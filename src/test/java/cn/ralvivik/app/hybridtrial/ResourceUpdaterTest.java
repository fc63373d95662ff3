/*
 * Drives ResourceUpdater against the Robolectric application's files directory and the
 * signed-web-resources preferences. One test reaches the private download method by reflection;
 * the others seed preferences and directories, then check what prepareLaunch() leaves behind and
 * which status it reports.
 */
package cn.ralvivik.app.hybridtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdaterTest {
  /**
   * Sixty-four hex characters, used as the hash part of bundle directory names.
   */
  private static final String HASH = "0123456789abcdef".repeat(4);
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences state =
      context.getSharedPreferences("signed-web-resources", Context.MODE_PRIVATE);
  /**
   * The directory that holds ResourceUpdater's bundle-* and stage-* folders.
   */
  private final File root = new File(context.getFilesDir(), "signed-web-resources");

  @Test
  public void anUnsafePathIsRefusedBeforeAnyTransportIsAsked() throws Exception {
    List<String> asked = new ArrayList<>();
    // The transport records every path it is asked for, so an empty list shows that the path
    // checks ran first.
    ResourceUpdater updater = new ResourceUpdater(context, (path, maximum) -> {
      asked.add(path);
      return new byte[0];
    });
    // Reflection wraps the thrown exception in InvocationTargetException, hence getCause() below.
    Method download = ResourceUpdater.class.getDeclaredMethod("download", String.class, int.class);
    download.setAccessible(true);
    String prefix = BuildConfig.UPDATE_PREFIX;
    // Each of these is refused: a path outside BuildConfig.UPDATE_PREFIX, a ../ step (plain or
    // percent-encoded), a query, a fragment and a backslash.
    for (String path : new String[] {"/downloads/android/resources/release/latest.json",
        prefix + "../latest.json", prefix + "%2e%2e/latest.json", prefix + "latest.json?x",
        prefix + "latest.json#x", prefix + "a\\latest.json"}) {
      InvocationTargetException error = assertThrows(InvocationTargetException.class,
          () -> download.invoke(updater, path, 1024));
      assertEquals(path, "Unsafe resource origin", error.getCause().getMessage());
    }
    assertTrue(asked.isEmpty());
  }

  @Test
  public void aLaunchThatNeverBecameReadyRollsBack() {
    // An active bundle whose last launch never confirmed readiness.
    state.edit().putString("active", "bundle-15-" + HASH).putBoolean("awaitingReady", true).commit();
    ResourceUpdater updater = new ResourceUpdater(context);
    updater.prepareLaunch();
    assertEquals("内置资源 · 上次资源未正常启动，已回退", updater.status());
    // Rollback sets active to the empty string rather than removing the key, and clears
    // awaitingReady.
    assertEquals("", state.getString("active", null));
    assertFalse(state.getBoolean("awaitingReady", true));
  }

  @Test
  public void launchDropsAnInvalidPendingBundleAndCleansUp() throws Exception {
    // A fully extracted pending bundle whose signed-manifest.json is Forged's envelope, signed
    // with the wrong key.
    File pending = new File(root, "bundle-20-" + HASH);
    Map<String, byte[]> files = Forged.files();
    SignedResourceSecurity.extract(Forged.zip(files), pending, Forged.hashes(files));
    Files.write(new File(pending, "signed-manifest.json").toPath(),
        Forged.envelope(20, Forged.zip(files)));
    // kept is named by previous; unreferenced and the stage folders are named by nothing in the
    // preferences.
    File kept = new File(root, "bundle-16-" + HASH);
    File unreferenced = new File(root, "bundle-17-" + HASH);
    File oldStage = new File(root, "stage-00000000-0000-0000-0000-000000000001");
    File newStage = new File(root, "stage-00000000-0000-0000-0000-000000000002");
    for (File made : new File[] {kept, unreferenced, oldStage, newStage}) {
      assertTrue(made.mkdirs());
    }
    // Set to 25 h ago (90,000,000 ms): the old stage is removed while the fresh one survives.
    oldStage.setLastModified(System.currentTimeMillis() - 25L * 3600_000L);
    state.edit().putString("pending", pending.getName()).putString("previous", kept.getName()).commit();
    ResourceUpdater updater = new ResourceUpdater(context);
    // Drops the invalid pending bundle and its key, keeps what previous names, and deletes the
    // unreferenced bundle.
    updater.prepareLaunch();
    assertEquals("内置资源 · 自动检查更新", updater.status());
    assertFalse(state.contains("pending"));
    assertFalse(pending.exists());
    assertTrue(kept.exists());
    assertFalse(unreferenced.exists());
    assertFalse(oldStage.exists());
    assertTrue(newStage.exists());
    // A files directory reached through a symlinked path, as /data/user/0 is on a device.
    File link = Files.createSymbolicLink(new File(context.getCacheDir(), "user-0").toPath(),
        context.getFilesDir().toPath()).toFile();
    assertTrue(unreferenced.mkdirs());
    // The same cleanup, run through a files directory given as a symlink, still finds and deletes
    // the unreferenced bundle.
    new ResourceUpdater(new ContextWrapper(context) {
      @Override public File getFilesDir() { return link; }
    }).prepareLaunch();
    assertFalse(unreferenced.exists());
  }
}
