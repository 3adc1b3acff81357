/*
 * Sends OpitorApp plugin calls through the device commands and checks the printed resolves,
 * rejects, dialogs and started intents. The tests cover the notification permission flow, the
 * settings intent, device and release information, a chunked save through CREATE_DOCUMENT, and
 * clearSession. A save begins with beginSave, gets its saveId when a location is picked, and then
 * takes appendSave, finishSave or cancelSave calls under that id.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

public class OpitorAppTest extends AppTestBase {
  /**
   * The file name holds a slash, which shows up as an underscore in the document title of the
   * started intent.
   */
  private static final String BEGIN = "call OpitorApp beginSave {\"fileName\":\"a/b.txt\",\"mimeType\":\"text/plain\"}";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void grantedDialogResolvesGrantedAndASecondRequestWaits() throws Exception {
    run("start");
    JSONObject state = answer(run("call OpitorApp getNotificationPermission"), "OpitorApp.getNotificationPermission resolve");
    assertEquals("{\"permission\":\"prompt\",\"canRequest\":true}", state.toString());
    // The first request opens the POST_NOTIFICATIONS dialog and stays unresolved until the dialog
    // answers.
    List<String> asked = run("call OpitorApp requestNotificationPermission");
    assertTrue(asked.contains("dialog POST_NOTIFICATIONS"));
    assertFalse(printed(asked, "resolve"));
    // A second request while the dialog is open is rejected instead of queued, and granting then
    // resolves the first call.
    assertTrue(printed(run("call OpitorApp requestNotificationPermission"), "reject NOTIFICATION_REQUEST_PENDING"));
    assertEquals("granted", answer(run("dialog grant"), "OpitorApp.requestNotificationPermission resolve").getString("permission"));
  }

  @Test
  public void deniedDialogIsRememberedAndNotAskedAgain() throws Exception {
    run("start");
    run("call OpitorApp requestNotificationPermission");
    JSONObject denied = answer(run("dialog deny"), "OpitorApp.requestNotificationPermission resolve");
    assertEquals("{\"permission\":\"denied\",\"canRequest\":false}", denied.toString());
    // After a denial the request resolves denied at once, with no new dialog.
    List<String> again = run("call OpitorApp requestNotificationPermission");
    assertFalse(printed(again, "dialog"));
    assertEquals("denied", answer(again, "OpitorApp.requestNotificationPermission resolve").getString("permission"));
  }

  @Test
  public void notificationSettingsOpenForThisApp() throws Exception {
    run("start");
    List<String> opened = run("call OpitorApp openNotificationSettings");
    // The settings intent names this app's package in its extra.
    assertTrue(opened.contains("started android.settings.APP_NOTIFICATION_SETTINGS android.provider.extra.APP_PACKAGE=com.synedex.adjutant"));
    assertTrue(opened.contains("OpitorApp.openNotificationSettings resolve {}"));
  }

  @Test
  public void deviceInfoReleaseConfigAndPushAvailability() throws Exception {
    run("start");
    JSONObject info = answer(run("call OpitorApp getNotificationDeviceInfo"), "OpitorApp.getNotificationDeviceInfo resolve");
    JSONObject again = answer(run("call OpitorApp getNotificationDeviceInfo"), "OpitorApp.getNotificationDeviceInfo resolve");
    // The device id stays the same across calls.
    assertEquals(info.getString("deviceId"), again.getString("deviceId"));
    assertEquals("1.0.3", info.getString("appVersion"));
    JSONObject release = answer(run("call OpitorApp getReleaseConfig"), "OpitorApp.getReleaseConfig resolve");
    assertEquals("android", release.getString("platform"));
    assertEquals("com.synedex.adjutant", release.getString("applicationId"));
    assertEquals("1.0.3", release.getString("app_version"));
    assertEquals(6, release.getInt("app_build"));
    assertEquals("development", release.getString("release_channel"));
    assertEquals("https://localhost:8443/api/app/android/release.json", release.getString("updateUrl"));
    assertEquals("{\"available\":false,\"reason\":\"missing-google-services\"}",
        answer(run("call OpitorApp getPushAvailability"), "OpitorApp.getPushAvailability resolve").toString());
    // An update installs another version under the same package.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("com.synedex.adjutant").versionName = "1.0.4";
    assertEquals("1.0.4", answer(run("call OpitorApp getNotificationDeviceInfo"), "OpitorApp.getNotificationDeviceInfo resolve")
        .getString("appVersion"));
  }

  @Test
  public void saveWritesExactlyTheAppendedBytes() throws Exception {
    run("start");
    // beginSave does not resolve here; it starts the picker intent with the sanitised title and
    // waits for a pick.
    assertTrue(run(BEGIN).contains("started android.intent.action.CREATE_DOCUMENT type text/plain android.intent.extra.TITLE=a_b.txt"));
    // Only one save may wait at a time.
    assertTrue(printed(run(BEGIN), "OpitorApp.beginSave reject SAVE_IN_PROGRESS"));
    File target = new File(folder.getRoot(), "saved.txt");
    String saveId = pick(target.getPath());
    // Chunks are appended in call order, and the file must hold exactly their bytes once
    // finishSave resolves.
    run("call OpitorApp appendSave {\"saveId\":\"" + saveId + "\",\"dataBase64\":\"aGVsbG8=\"}");
    run("call OpitorApp appendSave {\"saveId\":\"" + saveId + "\",\"dataBase64\":\"IHdvcmxk\"}");
    assertTrue(run("call OpitorApp finishSave {\"saveId\":\"" + saveId + "\"}").contains("OpitorApp.finishSave resolve {\"saved\":true}"));
    assertEquals("hello world", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
  }

  @Test
  public void saveErrorsEndOrRefuseTheSave() throws Exception {
    run("start");
    run(BEGIN);
    // Cancelling the picker resolves beginSave with cancelled true rather than rejecting it.
    assertTrue(run("pick cancel").contains("OpitorApp.beginSave resolve {\"cancelled\":true}"));
    run(BEGIN);
    String saveId = pick(new File(folder.getRoot(), "a.txt").getPath());
    // An unknown saveId is rejected without ending the real save, which is why the next append
    // under the real id fails for size instead.
    assertTrue(printed(run("call OpitorApp appendSave {\"saveId\":\"other\",\"dataBase64\":\"aGVsbG8=\"}"), "reject SAVE_CANCELLED"));
    char[] tooLong = new char[349532];
    Arrays.fill(tooLong, 'A');
    // An oversized chunk fails with FILE_SAVE_FAILED and ends the save, so the following append
    // under the same id is SAVE_CANCELLED.
    assertTrue(printed(run("call OpitorApp appendSave {\"saveId\":\"" + saveId + "\",\"dataBase64\":\"" + new String(tooLong) + "\"}"), "reject FILE_SAVE_FAILED"));
    assertTrue(printed(run("call OpitorApp appendSave {\"saveId\":\"" + saveId + "\",\"dataBase64\":\"aGVsbG8=\"}"), "reject SAVE_CANCELLED"));
    run(BEGIN);
    saveId = pick(new File(folder.getRoot(), "b.txt").getPath());
    // cancelSave ends the save the same way.
    run("call OpitorApp cancelSave {\"saveId\":\"" + saveId + "\"}");
    assertTrue(printed(run("call OpitorApp appendSave {\"saveId\":\"" + saveId + "\",\"dataBase64\":\"aGVsbG8=\"}"), "reject SAVE_CANCELLED"));
  }

  @Test
  public void clearSessionSettlesTheSaveAndDropsShareAndSession() throws Exception {
    File shared = folder.newFile("a.txt");
    // The app starts with a share, then gets a session and a pending save, so clearSession has all
    // three to settle.
    run("start share text/plain " + shared.getPath());
    run("call OpitorShareSession setSession {\"token\":\"t\",\"scopeId\":\"s\",\"workspaceName\":\"w\"}");
    run(BEGIN);
    // clearSession resolves the waiting beginSave as cancelled, leaves no pending share and
    // removes the stored session.
    List<String> cleared = run("call OpitorApp clearSession");
    assertTrue(cleared.contains("OpitorApp.beginSave resolve {\"cancelled\":true}"));
    assertTrue(cleared.contains("OpitorApp.clearSession resolve {}"));
    assertEquals("{}", answer(run("call OpitorShare getPendingShare"), "OpitorShare.getPendingShare resolve").toString());
    assertEquals(null, ShareSessionStore.load(device.activity()));
  }

  private String pick(String path) throws Exception {
    // A picked path resolves beginSave with cancelled false and the saveId that later calls need.
    JSONObject picked = answer(run("pick " + path), "OpitorApp.beginSave resolve");
    assertFalse(picked.getBoolean("cancelled"));
    return picked.getString("saveId");
  }
}
