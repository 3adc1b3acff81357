package com.synedex.adjutant;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the device stand-in under Robolectric on the commands read from standard input. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(DeviceStandIn.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Device device = new Device();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
      try {
        if (!line.trim().isEmpty()) device.run(line);
      } catch (Exception failed) {
        System.out.println("error " + failed);
      }
    }
  }
}
