/*
 * Runs one WebView file-chooser request at a time. show either starts a camera capture into a
 * private cache file, shared through a FileProvider URI that the camera app may read and write, or
 * launches the chooser intent the page asked for. result turns the activity result into the URI
 * array handed to the page's callback. The callback, photo file, its URI and the granted URI are
 * shared fields, and both result and cancel clear them so the next show starts fresh.
 */
package cn.ralvivik.app.hybridtrial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Validates and retains one WebView photo-upload grant at a time. */
final class MaterialPhotoPicker {
  /**
   * The camera and chooser launches share this request code, so one result path serves both.
   */
  static final int REQUEST = 1001;
  private final Activity activity;
  private ValueCallback<Uri[]> callback;
  private File photo;
  private Uri output;
  private Uri granted;

  MaterialPhotoPicker(Activity activity) {
    this.activity = activity;
  }

  boolean show(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
    // An earlier request still open is answered with null and its grant and file dropped, so no
    // page callback is left unanswered.
    cancel();
    callback = filePathCallback;
    try {
      if (params.isCaptureEnabled()) {
        File dir = new File(activity.getCacheDir(), "material-camera");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
        photo = File.createTempFile("photo-", ".jpg", dir);
        output = FileProvider.getUriForFile(
            activity, activity.getPackageName() + ".photo", photo);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
        capture.setClipData(ClipData.newRawUri("photo", output));
        capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Remembered so revoke can withdraw the read and write grant once the result arrives or
        // the request is cancelled.
        granted = output;
        activity.startActivityForResult(capture, REQUEST);
      } else {
        activity.startActivityForResult(params.createIntent(), REQUEST);
      }
    } catch (ActivityNotFoundException e) {
      Toast.makeText(activity, params.isCaptureEnabled()
          ? "无法打开相机，请从相册选择照片。" : "无法打开相册，请安装系统图片选择应用后重试。",
          Toast.LENGTH_LONG).show();
      cancel();
    } catch (IOException | SecurityException | IllegalArgumentException e) {
      Toast.makeText(activity, "无法读取或拍摄照片，请检查相机权限后重试，或从相册选择。",
          Toast.LENGTH_LONG).show();
      cancel();
    }
    // Returns true even after a failure, because cancel has already answered the callback with
    // null.
    return true;
  }

  void result(int resultCode, Intent data) {
    if (callback == null) return;
    Uri[] values = null;
    if (resultCode == Activity.RESULT_OK) {
      // A non-null output means the camera path was taken; an OK result whose file is still empty
      // (length 0) yields null.
      if (output != null) {
        if (photo != null && photo.length() > 0) values = new Uri[]{output};
        else Toast.makeText(activity, "相机没有返回照片，请重拍或从相册选择。", Toast.LENGTH_LONG).show();
      } else if (data != null && data.getClipData() != null) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
          Uri uri = data.getClipData().getItemAt(i).getUri();
          // Only content-scheme URIs from a multi-select are passed on; if none remain, values
          // stays null.
          if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) uris.add(uri);
        }
        if (!uris.isEmpty()) values = uris.toArray(new Uri[0]);
      } else {
        values = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
      }
    }
    // The field is cleared before the grant is revoked and the page is called, so a cancel made
    // during onReceiveValue cannot answer the same callback twice.
    ValueCallback<Uri[]> local = callback;
    callback = null;
    revoke();
    local.onReceiveValue(values);
    // A delivered photo stays for the page to read, and a later chooser no longer tracks it; an
    // unused one is discarded.
    if (values == null) removePhoto();
    photo = null;
    output = null;
  }

  private void revoke() {
    if (granted != null) activity.revokeUriPermission(granted, Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    granted = null;
  }

  private void removePhoto() {
    // If deletion fails, the file is queued for deletion at VM exit rather than raising an error.
    if (photo != null && photo.exists() && !photo.delete()) photo.deleteOnExit();
    photo = null;
  }

  void cancel() {
    if (callback != null) {
      callback.onReceiveValue(null);
      callback = null;
    }
    revoke();
    removePhoto();
    output = null;
  }
}
