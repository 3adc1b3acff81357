/*
 * Checks NativePolicy's pure rules directly, without the app running: trusted origin matching, the
 * byte limits of a shared copy, the chunk and file limits of a save, and file name cleanup.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class NativePolicyTest {
  @Test
  public void trustedOriginNeedsHttpsSameHostAndPort() {
    // The host match ignores case, and an explicit :443 equals the default https port.
    assertTrue(NativePolicy.sameTrustedOrigin("https://LOCALHOST:8443/next", "https://localhost:8443"));
    assertTrue(NativePolicy.sameTrustedOrigin("https://example.org:443/", "https://example.org"));
    // A port mismatch, plain http, a user part or a null URL all fail the match.
    assertFalse(NativePolicy.sameTrustedOrigin("https://localhost/offline.html", "https://localhost:8443"));
    assertFalse(NativePolicy.sameTrustedOrigin("http://localhost:8443/", "https://localhost:8443"));
    assertFalse(NativePolicy.sameTrustedOrigin("https://user@localhost:8443/", "https://localhost:8443"));
    assertFalse(NativePolicy.sameTrustedOrigin(null, "https://localhost:8443"));
  }

  @Test
  public void sharedCopyStopsAtTheItemAndBatchLimits() throws IOException {
    byte[] data = new byte[100];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Both limits are inclusive: 100 bytes fit when the item and batch limits are exactly 100.
    assertEquals(100, NativePolicy.copySharedStream(new ByteArrayInputStream(data), output, 100, 100, () -> {}));
    assertThrows(NativePolicy.ShareLimitException.class,
        () -> NativePolicy.copySharedStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 99, 1000, () -> {}));
    assertThrows(NativePolicy.ShareLimitException.class,
        () -> NativePolicy.copySharedStream(new ByteArrayInputStream(data), new ByteArrayOutputStream(), 1000, 99, () -> {}));
    // A throwing cancellation ends the copy with its IOException.
    assertThrows(IOException.class, () -> NativePolicy.copySharedStream(new ByteArrayInputStream(data),
        new ByteArrayOutputStream(), 1000, 1000, () -> { throw new IOException("replaced"); }));
  }

  @Test
  public void saveChunksStayWithinTheChunkAndFileLimits() {
    assertTrue(NativePolicy.canAppend(0, NativePolicy.MAX_CHUNK_BYTES));
    assertFalse(NativePolicy.canAppend(0, NativePolicy.MAX_CHUNK_BYTES + 1));
    // From MAX_FILE_BYTES minus 10, appending 10 reaches the limit exactly and is allowed; 11 is
    // not.
    assertTrue(NativePolicy.canAppend(NativePolicy.MAX_FILE_BYTES - 10, 10));
    assertFalse(NativePolicy.canAppend(NativePolicy.MAX_FILE_BYTES - 10, 11));
  }

  @Test
  public void fileNamesLoseSeparatorsAndControlCharacters() {
    // Each of the slash, the backslash and the newline becomes an underscore.
    assertEquals("a_b_c_.txt", NativePolicy.safeFileName("a/b\\c\n.txt"));
    // A name of only spaces becomes "attachment", and 300 characters are cut to 200.
    assertEquals("attachment", NativePolicy.safeFileName("  "));
    assertEquals(200, NativePolicy.safeFileName("x".repeat(300)).length());
  }
}
