package com.synedex.adjutant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UploadTest extends AppTestBase {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private HttpsServer server;
  private Path stored;

  @After
  public void stopServer() {
    if (server != null) server.stop(0);
  }

  @Test
  public void sharedFileReachesTheServer() throws Exception {
    serve("token-1", "scope-1", 6);
    File shared = folder.newFile("report.txt");
    Files.write(shared.toPath(), "quarterly figures".getBytes("UTF-8"));
    run("start share text/plain " + shared.getPath());
    run(ShareTest.session("token-1", "scope-1", "Workspace"));
    JSONObject answer = answer(run(upload(pendingItem(0), "c-1", "token-1", "scope-1")), "OpitorShare.uploadPendingShareItem resolve");
    assertEquals("c-1", answer.getString("conversationId"));
    assertEquals("report.txt", answer.getString("fileName"));
    assertEquals("text/plain", answer.getString("mimeType"));
    assertEquals(shared.length(), answer.getLong("size"));
    File[] received = stored.toFile().listFiles();
    assertEquals(1, received.length);
    assertTrue(received[0].getName().startsWith(answer.getString("attachmentId")));
    assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(received[0].toPath()));
  }

  @Test
  public void requestsThatCannotBeSentAreRejected() throws Exception {
    serve("token-1", "scope-1", 6);
    String[] item = shareWithSession("token-1", "scope-1", "text/plain " + folder.newFile("a.txt"));
    assertTrue(printed(run(upload(item, "bad id!", "token-1", "scope-1")), "reject INVALID_CONVERSATION"));
    assertTrue(printed(run(upload(item, "c-1", "token-2", "scope-1")), "reject SESSION_CHANGED"));
    assertTrue(printed(run(upload(item, "c-1", "token-1", "scope-2")), "reject SESSION_CHANGED"));
    item = shareWithSession("token-1", "scope-1", "text hello");
    assertTrue(printed(run(upload(item, "c-1", "token-1", "scope-1")), "reject SHARE_UPLOAD_FAILED"));
  }

  @Test
  public void refusedTokenClearsTheShare() throws Exception {
    serve("token-server", "scope-1", 6);
    String[] item = shareWithSession("token-1", "scope-1", "text/plain " + folder.newFile("a.txt"));
    assertTrue(printed(run(upload(item, "c-1", "token-1", "scope-1")), "reject SESSION_CHANGED"));
    assertEquals("{}", answer(run("call OpitorShare getPendingShare"), "OpitorShare.getPendingShare resolve").toString());
  }

  @Test
  public void oldBuildIsToldToUpdateWithThePolicy() throws Exception {
    serve("token-1", "scope-1", 7);
    String[] item = shareWithSession("token-1", "scope-1", "text/plain " + folder.newFile("a.txt"));
    List<String> refused = run(upload(item, "c-1", "token-1", "scope-1"));
    JSONObject policy = answer(refused, "OpitorShare.uploadPendingShareItem reject APP_UPDATE_REQUIRED: Verify the installed application version before sharing.");
    assertEquals(7, policy.getJSONObject("policy").getInt("minimumBuild"));
  }

  @Test
  public void noServerFailsTheUpload() throws Exception {
    String[] item = shareWithSession("token-1", "scope-1", "text/plain " + folder.newFile("a.txt"));
    assertTrue(printed(run(upload(item, "c-1", "token-1", "scope-1")), "reject SHARE_UPLOAD_FAILED"));
  }

  private void serve(String token, String scope, int lowestBuild) throws Exception {
    stored = folder.newFolder("server").toPath();
    server = OpitorServer.start(token, scope, lowestBuild, stored);
  }

  private String[] shareWithSession(String token, String scope, String share) throws Exception {
    run("start");
    run(ShareTest.session(token, scope, "Workspace"));
    run("share " + share);
    return pendingItem(0);
  }

  private String[] pendingItem(int index) throws Exception {
    JSONObject batch = answer(run("call OpitorShare getPendingShare"), "OpitorShare.getPendingShare resolve");
    return new String[] { batch.getString("batchId"), batch.getJSONArray("items").getJSONObject(index).getString("itemId") };
  }

  private static String upload(String[] item, String conversation, String token, String scope) {
    return "call OpitorShare uploadPendingShareItem {\"batchId\":\"" + item[0] + "\",\"itemId\":\"" + item[1]
        + "\",\"conversationId\":\"" + conversation + "\",\"expectedToken\":\"" + token
        + "\",\"expectedScopeId\":\"" + scope + "\"}";
  }
}
