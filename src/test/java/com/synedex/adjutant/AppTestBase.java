package com.synedex.adjutant;

import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app from the start's commands, as the device stand-in does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  Device device;

  @Before
  public void newInstall() {
    // The pending share lives in static state, which outlives one test's application.
    PendingShareStore.clear();
    device = new Device();
  }

  List<String> run(String command) throws Exception {
    return device.run(command);
  }

  /** The JSON after the first printed line that starts with prefix. */
  static JSONObject answer(List<String> lines, String prefix) throws Exception {
    for (String line : lines) {
      if (line.startsWith(prefix)) return new JSONObject(line.substring(prefix.length()).trim());
    }
    fail(prefix + " not in " + lines);
    return null;
  }

  static boolean printed(List<String> lines, String text) {
    return lines.stream().anyMatch(line -> line.contains(text));
  }
}
