/*
 * Checks that an unanswered time sync neither stops the start nor stores a time.
 */
package com.norvero.deleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The tests' setting points the sync at a closed port on this machine: nothing answers.
 */
public class StartWithoutTimeServerTest extends ProgramTest {

  @Test
  public void startGoesOnAndStoresNothing() throws Exception {
    TimeSyncTest.awaitSync();
    assertNotNull(DeleoApplication.getInstance());
    assertNotNull(renderer.layerFlipEffect);
    // -1 is storedTime's default, so no ntp_time was written.
    assertEquals(-1, TimeSyncTest.storedTime());
  }
}
