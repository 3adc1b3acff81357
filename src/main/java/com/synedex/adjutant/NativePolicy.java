/*
 * Size limits and input checks for native sharing and page handling, covering origin matching,
 * identifiers, file names, image types and bounded copying. Every method is static; only
 * copySharedStream writes output, checking cancellation for each chunk it reads.
 */
package com.synedex.adjutant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Locale;

final class NativePolicy {
  /**
   * 50 MiB = 52,428,800 bytes per file; a shared batch may total twice that.
   */
  static final long MAX_FILE_BYTES = 50L * 1024L * 1024L;
  static final long MAX_SHARED_BATCH_BYTES = MAX_FILE_BYTES * 2;
  static final int MAX_SHARED_ITEMS = 20;
  static final int MAX_SHARED_ATTACHMENTS = 10;
  static final int MAX_CHUNK_BYTES = 256 * 1024;
  static final int MAX_SHARED_TEXT_CHARS = 10_000;
  static final long MAX_SHARED_IMAGE_BYTES = 15L * 1024L * 1024L;

  private NativePolicy() {}

  static boolean sameTrustedOrigin(String url, String origin) {
    try {
      URI actual = URI.create(url);
      URI allowed = URI.create(origin);
      return "https".equalsIgnoreCase(actual.getScheme())
          && "https".equalsIgnoreCase(allowed.getScheme())
          && allowed.getHost() != null
          && allowed.getHost().equalsIgnoreCase(actual.getHost())
          && httpsPort(actual) == httpsPort(allowed)
          && actual.getUserInfo() == null;
    } catch (Exception exception) {
      return false;
    }
  }

  private static int httpsPort(URI origin) {
    return origin.getPort() == -1 ? 443 : origin.getPort();
  }

  static boolean samePendingOperation(Object current, Object expected) {
    // Reference identity, and a null current never matches, so an operation that was cleared can't
    // pass.
    return current != null && current == expected;
  }

  static String shareVersionError(int status) {
    if (status == 426) return "APP_UPDATE_REQUIRED";
    if (status == 503) return "APP_VERSION_UNAVAILABLE";
    return null;
  }

  static boolean validConversationId(String value) {
    // matches needs the whole string to fit: 1 to 200 letters, digits, underscores or hyphens.
    return value != null && value.matches("[A-Za-z0-9_-]{1,200}");
  }

  static long copySharedStream(
      InputStream input,
      OutputStream output,
      long itemLimit,
      long remainingTotal,
      ShareCancellation cancellation) throws IOException {
    byte[] buffer = new byte[32 * 1024];
    long copied = 0;
    int read;
    while ((read = input.read(buffer)) != -1) {
      cancellation.check();
      // Written as subtraction so copied + read can't overflow. With itemLimit 100, copied 90 and
      // read 20, the test 20 > 10 throws before writing, so output never passes either limit.
      if (read > itemLimit - copied || read > remainingTotal - copied) {
        throw new ShareLimitException();
      }
      output.write(buffer, 0, read);
      copied += read;
    }
    return copied;
  }

  static boolean canAppend(long currentLength, int nextLength) {
    return currentLength >= 0
        && nextLength >= 0
        && nextLength <= MAX_CHUNK_BYTES
        && currentLength <= MAX_FILE_BYTES - nextLength;
  }

  static String safeFileName(String name) {
    if (name == null) return "attachment";
    // Slashes, backslashes and control characters become underscores, then the result is trimmed;
    // an empty result falls back to "attachment" and is cut to 200 chars.
    String safe = name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
    if (safe.isEmpty()) safe = "attachment";
    return safe.length() > 200 ? safe.substring(0, 200) : safe;
  }

  static boolean acceptedImageMime(String mime) {
    if (mime == null) return false;
    String value = mime.trim().toLowerCase(Locale.ROOT);
    // Exact matches only, so a type with parameters such as "image/png; x=1" is refused.
    return value.equals("image/jpeg")
        || value.equals("image/png")
        || value.equals("image/gif")
        || value.equals("image/webp")
        || value.equals("image/heic")
        || value.equals("image/heif");
  }

  static boolean sharedImageTooLarge(long length) {
    // Strictly greater, so exactly 15 MiB is still accepted.
    return length > MAX_SHARED_IMAGE_BYTES;
  }

  interface ShareCancellation {
    void check() throws IOException;
  }

  static final class ShareLimitException extends IOException {}
}
