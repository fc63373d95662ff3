/*
 * Verifies an RSA signature over a manifest and unpacks a zip archive of web resources into a new
 * staging directory. Only allowlisted paths listed in the manifest are accepted, and each entry
 * must match its SHA-256 hash. extract first checks the parsed path-to-hash map with
 * validateHashes. Then, for each entry, it calls validPath, bounded and sha256 before anything is
 * written. verify is separate and works on the raw manifest bytes.
 */
package cn.ralvivik.app.hybridtrial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** RSA verifier and whole-archive manifest checks. Paths outside the allowlist are rejected here. */
final class SignedResourceSecurity {
    /**
     * Base64 text of an X.509 DER public key, decoded again on every call of the two-argument
     * verify.
     */
    static final String PUBLIC_KEY =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAnJ1u9Vifm8QnFvxby8pM/EFd"
            + "VGHxNIeyi4m0pdM3bfnKJNBu+768R5ofs80T3G/gAcrNClGi0Ldqhvrmgr6VohWA"
            + "h43jlUC4uoUaPMI6sn8JOF4zqVRAO5Gp0l1+OKh+hlkrpJP5WUSriIjXqS4LUBHX"
            + "u1oennZrQD0u51eUH6BGpKw1iTOE69M/2qGNriEDWsl7a3J6HWbx3BY0fREPxeJy"
            + "gkGqGyCY48gcr63JLhUI81kw/xH3moTUj1Fq68+XNO3jXPqAG7cpvRcGOuP9Hsld"
            + "ua/Vt7j67KrPLYartCXvxvmWjumODJSkAxJaD4o8xdeVthuS/B0zkS1AE/NKBKLg"
            + "usgtYjPVnj6PRg9o3+L86zAT+mrztG7br3ErpTeVbG5S7Lh2JoT4oRz6CiHlOwRr"
            + "Q3ABar0kK7z1FD00XfyseQp0bjAoFJ67NrAMHEl7UQIZYkBcx+DZ2bdebW9+IkrdsVhcrkFEwf2hpvrrN8KIK60LJTaGRUwn3DQqxqQNAgMBAAE=";
    /**
     * 24 MiB, or 25,165,824 bytes, caps the compressed archive, and half of it caps any single
     * entry.
     */
    static final int MAX_ARCHIVE = 24 * 1024 * 1024;
    /**
     * Caps the summed decompressed size of all entries in one archive.
     */
    static final int MAX_EXPANDED = 48 * 1024 * 1024;

    static boolean verify(byte[] manifest, byte[] signature) throws GeneralSecurityException {
        return verify(manifest, signature, Base64.getDecoder().decode(PUBLIC_KEY));
    }

    static boolean verify(byte[] manifest, byte[] signature, byte[] publicDer)
        throws GeneralSecurityException {
        // Oversized input returns false instead of throwing, so callers see it the same as a bad
        // signature.
        if (manifest.length > 256 * 1024 || signature.length > 1024) return false;
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicDer)));
        verifier.update(manifest);
        return verifier.verify(signature);
    }

    static boolean validPath(String path) {
        // These cheap substring checks reject traversal, backslashes, absolute paths and
        // percent-encoding before any regex runs.
        if (path == null || path.length() > 240 || path.contains("..")
            || path.contains("\\") || path.startsWith("/") || path.contains("%")) return false;
        if (path.equals("versions.json") || path.equals("allowlist.txt")) return true;
        if (path.matches("app/(index|offline)\\.html")) return true;
        if (path.matches("app/(cache|thumbnails|online|reader|integrated|recipe-drafts|legacy-pending|contract)\\.js")) return true;
        if (path.matches("app/(online|offline)\\.css")) return true;
        // Only 64 lowercase hex digits are accepted, as in "assets/v07-public/v07-app-" followed
        // by 64 hex digits and ".js".
        return path.matches("assets/v07-public/v07-(auth|app|styles)-[a-f0-9]{64}\\.(js|css)")
            || path.matches("assets/v07-public/figma-(home|global-search)-hero\\.webp");
    }

    /** Reads the whole stream, failing once more than {@code limit} bytes arrive. */
    static byte[] bounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Writing the test as size > limit - read avoids int overflow. With limit 10, size 8
            // and read 3, 8 > 7 throws, while reaching exactly the limit is allowed.
            if (output.size() > limit - read) throw new IOException("Resource exceeds size limit");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static String sha256(byte[] value) throws GeneralSecurityException {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
            // Masking stops sign extension, so each byte gives two lowercase hex digits and the
            // result is 64 characters, the form validateHashes requires.
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return out.toString();
    }

    static void validateHashes(Map<String, String> expected) throws IOException {
        // A manifest needs 10 to 64 entries and must include these four fixed paths.
        if (expected.size() > 64 || expected.size() < 10 || !expected.containsKey("app/index.html")
            || !expected.containsKey("app/offline.html") || !expected.containsKey("allowlist.txt")
            || !expected.containsKey("versions.json")) throw new IOException("Invalid resource archive manifest");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            if (!validPath(entry.getKey()) || !entry.getValue().matches("[a-f0-9]{64}")) {
                throw new IOException("Unsafe resource manifest path");
            }
        }
    }

    static void extract(byte[] archive, File staging, Map<String, String> expected)
        throws IOException, GeneralSecurityException {
        if (archive.length > MAX_ARCHIVE) throw new IOException("Resource archive too large");
        validateHashes(expected);
        // The staging directory must be new, so files from an earlier attempt are never mixed in.
        if (staging.exists()) throw new IOException("Never overwrite a resource directory");
        if (!staging.mkdirs()) throw new IOException("Cannot create staging directory");
        Set<String> names = new HashSet<>();
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(archive))) {
            int total = 0;
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || !validPath(name) || !expected.containsKey(name) || !names.add(name)) {
                    throw new IOException("Unexpected or duplicate archive entry");
                }
                // The per-entry limit shrinks as the total grows. After 40 MiB it is min(12 MiB, 8
                // MiB), which is 8 MiB. The read stops at the end of the current entry.
                byte[] data = bounded(input, Math.min(MAX_ARCHIVE / 2, MAX_EXPANDED - total));
                total += data.length;
                // The hash is checked before the file is created, so mismatched data is never
                // written.
                if (!sha256(data).equals(expected.get(name))) throw new IOException("Resource hash mismatch");
                File target = new File(staging, name);
                File parent = target.getParentFile();
                // Adding the separator stops a sibling such as "staging2" from passing a plain
                // prefix check.
                if (!target.getCanonicalPath().startsWith(staging.getCanonicalPath() + File.separator)) {
                    throw new IOException("Resource escapes staging");
                }
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create resource directory");
                }
                try (FileOutputStream output = new FileOutputStream(target)) {
                    output.write(data);
                    // Syncing pushes each file to storage before the next entry is read.
                    output.getFD().sync();
                }
            }
        }
        // names only holds manifest keys, each added once, so equality means every manifest path
        // appeared in the archive.
        if (!names.equals(expected.keySet())) throw new IOException("Incomplete resource archive");
    }
}
