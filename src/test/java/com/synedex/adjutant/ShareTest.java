/*
 * Exercises PendingShareStore and ShareSessionStore through the OpitorShare and OpitorShareSession
 * plugin calls. The tests cover one batch per launch intent, text reaching the listener, the
 * sharing limits, removing and consuming items, session validation, and identity checks. Shared
 * files come from file, which gives each exactly the requested length so that sizes can be
 * asserted. getPendingShare is read through pending.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShareTest extends AppTestBase {
  private static final String PENDING = "OpitorShare.getPendingShare resolve";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void launchShareGivesOneBatch() throws Exception {
    File shared = file("a.txt", 11);
    run("start share text/plain " + shared.getPath());
    String batchId = pending().getString("batchId");
    // The launch intent reaches the store again through onCreate after onNewIntent.
    PendingShareStore.receive(device.activity(), device.activity().getIntent(), () -> {});
    assertEquals(batchId, pending().getString("batchId"));
    JSONArray items = pending().getJSONArray("items");
    assertEquals(1, items.length());
    JSONObject item = items.getJSONObject(0);
    assertEquals("a.txt", item.getString("fileName"));
    assertEquals("text/plain", item.getString("mimeType"));
    // The size is the length that file set, measured by the copy.
    assertEquals(11, item.getLong("size"));
  }

  @Test
  public void sharedTextReachesTheListener() throws Exception {
    run("start");
    run("call OpitorShare addListener {\"eventName\":\"shareReceived\"}");
    // The listener event carries the same batch id that getPendingShare reports afterwards.
    JSONObject event = answer(run("share text hello"), "OpitorShare.addListener resolve");
    JSONObject item = event.getJSONArray("items").getJSONObject(0);
    assertEquals("TEXT", item.getString("kind"));
    assertEquals("hello", item.getString("text"));
    assertEquals(event.getString("batchId"), pending().getString("batchId"));
  }

  @Test
  public void whatIsPastTheLimitsIsLeftOut() throws Exception {
    run("start");
    // big.png is one byte over the image limit and is left out, while a.png is kept.
    run("share image/png " + file("a.png", 1000) + " " + file("big.png", NativePolicy.MAX_SHARED_IMAGE_BYTES + 1));
    JSONArray images = pending().getJSONArray("items");
    assertEquals(1, images.length());
    assertEquals("a.png", images.getJSONObject(0).getString("fileName"));
    assertEquals(1000, images.getJSONObject(0).getLong("size"));
    // A bmp is not an accepted image type, so this batch ends up empty and unpublished; the
    // earlier batch was already discarded when this share arrived, giving {}.
    run("share image/bmp " + file("a.bmp", 10));
    assertEquals("{}", pending().toString());
    StringBuilder paths = new StringBuilder();
    for (int i = 0; i < 12; i++) paths.append(' ').append(file(i + ".txt", 5));
    // Twelve files are shared, and only MAX_SHARED_ATTACHMENTS of them are kept.
    run("share text/plain" + paths);
    assertEquals(NativePolicy.MAX_SHARED_ATTACHMENTS, pending().getJSONArray("items").length());
    char[] text = new char[NativePolicy.MAX_SHARED_TEXT_CHARS + 1];
    Arrays.fill(text, 'a');
    // Text one char over MAX_SHARED_TEXT_CHARS is dropped whole, so nothing is published.
    run("share text " + new String(text));
    assertEquals("{}", pending().toString());
  }

  @Test
  public void itemsAreRemovedAndTheBatchConsumedOnce() throws Exception {
    run("start share text/plain " + file("a.txt", 3) + " " + file("b.txt", 4));
    JSONObject batch = pending();
    String batchId = batch.getString("batchId");
    String first = batch.getJSONArray("items").getJSONObject(0).getString("itemId");
    // The removal answer lists the items left, so only b.txt remains.
    JSONObject left = answer(run(remove(batchId, first)), "OpitorShare.removePendingShareItem resolve");
    assertEquals(1, left.getJSONArray("items").length());
    assertEquals("b.txt", left.getJSONArray("items").getJSONObject(0).getString("fileName"));
    // Removing the same item twice, or naming a stale batch, is rejected with SHARE_CANCELLED.
    assertTrue(printed(run(remove(batchId, first)), "reject SHARE_CANCELLED"));
    assertTrue(printed(run(remove("stale", left.getJSONArray("items").getJSONObject(0).getString("itemId"))), "reject SHARE_CANCELLED"));
    String consume = "call OpitorShare consumePendingShare {\"batchId\":\"" + batchId + "\"}";
    assertTrue(run(consume).contains("OpitorShare.consumePendingShare resolve {\"consumed\":true}"));
    assertEquals("{}", pending().toString());
    // A batch can be consumed only once.
    assertTrue(printed(run(consume), "reject SHARE_CANCELLED"));
  }

  @Test
  public void sessionIsValidatedStoredAndClearedWithTheShare() throws Exception {
    run("start share text/plain " + file("a.txt", 3));
    // An empty token and a workspace name of 241 characters are both refused before anything is
    // stored.
    assertTrue(printed(run(session("", "s", "w")), "reject INVALID_SHARE_SESSION"));
    assertTrue(printed(run(session("t", "s", "w".repeat(241))), "reject INVALID_SHARE_SESSION"));
    assertTrue(run(session("t", "s", "w")).contains("OpitorShareSession.setSession resolve {\"synced\":true}"));
    assertEquals("t", ShareSessionStore.load(device.activity()).token);
    // Clearing the session also drops the pending share.
    assertTrue(run("call OpitorShareSession clearSession").contains("OpitorShareSession.clearSession resolve {\"cleared\":true}"));
    assertNull(ShareSessionStore.load(device.activity()));
    assertEquals("{}", pending().toString());
  }

  @Test
  public void identityMustAgreeAcrossSessionCallerAndBatch() throws Exception {
    run("start");
    // The session is set before the share, so the batch starts with token t and scope s.
    run(session("t", "s", "w"));
    run("share text/plain " + file("a.txt", 3));
    PendingShareStore.Batch batch = PendingShareStore.requireBatch(pending().getString("batchId"));
    ShareSessionStore.Session stored = ShareSessionStore.load(device.activity());
    PendingShareStore.assertIdentity(batch, stored, "t", "s");
    assertSessionChanged(batch, null, "t", "s");
    // A caller whose scope differs from the batch and the stored session is refused.
    assertSessionChanged(batch, stored, "t", "other");
    run(session("t2", "s", "w"));
    // After setSession with t2, the old Session object no longer matches the batch, which now
    // carries t2, as the next line's success shows.
    assertSessionChanged(batch, stored, "t", "s");
    PendingShareStore.assertIdentity(batch, ShareSessionStore.load(device.activity()), "t2", "s");
  }

  static String session(String token, String scope, String workspace) {
    return "call OpitorShareSession setSession {\"token\":\"" + token + "\",\"scopeId\":\"" + scope
        + "\",\"workspaceName\":\"" + workspace + "\"}";
  }

  JSONObject pending() throws Exception {
    return answer(run("call OpitorShare getPendingShare"), PENDING);
  }

  File file(String name, long size) throws Exception {
    File file = new File(folder.getRoot(), name);
    // setLength gives the file exactly size bytes without writing them one by one.
    try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
      data.setLength(size);
    }
    return file;
  }

  private static String remove(String batchId, String itemId) {
    return "call OpitorShare removePendingShareItem {\"batchId\":\"" + batchId + "\",\"itemId\":\"" + itemId + "\"}";
  }

  /**
   * Passes only when assertIdentity throws with message SESSION_CHANGED; acceptance fails the
   * test.
   */
  private static void assertSessionChanged(
      PendingShareStore.Batch batch, ShareSessionStore.Session session, String token, String scope) {
    try {
      PendingShareStore.assertIdentity(batch, session, token, scope);
    } catch (Exception expected) {
      assertEquals("SESSION_CHANGED", expected.getMessage());
      return;
    }
    throw new AssertionError("identity accepted");
  }
}
