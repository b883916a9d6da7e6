/*
 * Robolectric tests drive TheGame through its lifecycle with the native engine replaced by
 * ShadowGL2JNILib, whose calls list records each engine call in order. Each test writes Assets.bin
 * or leaves it out, launches the activity, and then checks the dialog shown or the engine calls,
 * rendering, touch, link and sound behaviour. Downloads go through MediaServer by an HTTPS proxy
 * setting. ExitTrap turns System.exit into a SecurityException so that an exit can be asserted.
 */
package com.altetia;

import static com.altetia.ShadowGL2JNILib.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.*;
import android.view.*;
import android.view.MotionEvent.*;

import com.altetia.monster.trouble_kr.TheGame;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
  ActivityController<TheGame> controller;
  GL2JNIActivity game;
  MediaServer server;
  /**
   * The media package in the app's files directory. Tests write it so the game starts, or make it
   * unusable or absent so the game asks to download.
   */
  File assets = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Assets.bin");

  @After
  public void tearDown() throws Exception {
    // Pausing the sound leaves the mixer thread waiting, so it stops calling the shadow during
    // later tests.
    if (game != null && game.m_sound_interface != null) game.m_sound_interface.Pause(true);
    if (server != null) server.stop();
  }

  void launch() {
    // reset clears the shadow's records from earlier tests, because its fields are static.
    reset();
    controller = Robolectric.buildActivity(TheGame.class).create().start().resume();
    game = controller.get();
  }

  void launchWithMedia() throws Exception {
    write(assets, media(300));
    launch();
  }

  // its first four bytes hold its length, little-endian
  static byte[] media(int length) {
    byte[] bytes = new byte[length];
    // For example, length 300 (0x12C) gives bytes 0x2C, 0x01, 0, 0, and the rest stay zero.
    for (int ii = 0; ii < 4; ii ++) bytes[ii] = (byte) (length >> (ii * 8));
    return bytes;
  }

  static void write(File file, byte[] bytes) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  static String message() {
    return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
  }

  static void click(int which) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    // Idling the main looper runs whatever the click posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Polls up to 500 times about 10 ms apart, roughly five seconds, and runs main-looper work
    // between checks because results are posted there.
    for (int ii = 0; ii < 500 && !done.getAsBoolean(); ii ++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  @DoNotInstrument  // an instrumented security manager would check its own checks without end
  static class ExitTrap extends SecurityManager {
    @Override public void checkPermission(Permission perm) { }
    @Override public void checkExit(int status) { throw new SecurityException(); }
  }

  static void assertExits(ThrowingRunnable action) {
    // The trap is installed only for the action and removed in finally, so other tests run without
    // it.
    System.setSecurityManager(new ExitTrap());
    try {
      assertThrows(SecurityException.class, action);
    } finally {
      System.setSecurityManager(null);
    }
  }

  @Test
  public void launchWithoutUsableMediaAsksToDownload() throws Exception {
    // The extra byte makes the file length 301, which disagrees with the 300 in its header, and
    // the game then asks to download.
    write(assets, Arrays.copyOf(media(300), 301));
    launch();
    assertEquals("미디어 패키지(205 M) 다운로드가 필요합니다. 지금 웹사이트에서 다운로드 받으시겠습니까?", message());
    assertEquals("k", new String(Files.readAllBytes(new File(game.getFilesDir(), "language").toPath())));
  }

  @Test
  public void launchWithMediaStartsTheGame() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    File external = new File(Environment.getExternalStorageDirectory(), "Android/data/com.altetia.monster.trouble_kr/files/Assets.bin");
    write(external, media(200));
    launchWithMedia();
    // pathinfo's arguments show which package the engine gets: the internal copy while it exists,
    // then the external-storage copy once the internal one is deleted.
    assertEquals("pathinfo " + assets + " 0 300", calls.get(0));
    assertTrue(shadowOf(game).getContentView() instanceof GL2JNIView);

    controller.pause();
    assets.delete();
    launch();
    assertEquals("pathinfo " + external + " 0 200", calls.get(0));
  }

  @Test
  public void noOnTheQuestionExits() {
    launch();
    // Answering No ends the process, which shows up here as the trap's SecurityException.
    assertExits(() -> click(AlertDialog.BUTTON_NEGATIVE));
  }

  @Test
  public void lifecycleReachesTheEngineOnlyWhenTheGameRuns() throws Exception {
    launch();
    controller.pause().resume().pause().destroy();
    assertEquals(List.of(), calls);

    launchWithMedia();
    controller.pause().resume().pause().destroy();
    // Entry 0 is the pathinfo call made on launch.
    assertEquals(List.of("move2fore", "move2bkgr", "move2fore", "move2bkgr", "ondestroy"), calls.subList(1, 6));
  }

  @Test
  public void backKeySendsTheGameToTheBackground() throws Exception {
    launchWithMedia();
    assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(shadowOf(game).isTaskMovedToBack());
  }

  @Test
  public void rendererDrivesTheEngine() throws Exception {
    launchWithMedia();
    calls.clear();
    // The renderer callbacks are called directly with null GL objects, which the view never uses.
    game.mView.onSurfaceCreated(null, null);
    game.mView.onSurfaceChanged(null, 480, 800);
    // Only the clock moves between surface creation and the first frame, so the first step gets 16
    // ms and the second gets 0.
    ShadowSystemClock.advanceBy(Duration.ofMillis(16));
    game.mView.onDrawFrame(null);
    game.mView.onDrawFrame(null);
    assertEquals(List.of("oncontextloss", "init 480x800", "step 16", "step 0"), calls);
  }

  @Test
  public void touchesReachTheEnginePerPointer() throws Exception {
    launchWithMedia();
    calls.clear();
    PointerProperties[] ids = { new PointerProperties(), new PointerProperties() };
    PointerCoords[] places = { new PointerCoords(), new PointerCoords() };
    ids[0].id = 3; places[0].x = 10; places[0].y = 20;
    ids[1].id = 5; places[1].x = 30; places[1].y = 40;
    // Index 1 shifted into the action marks pointer id 5 as the one going down. The move then
    // reports both pointers with code 2, ACTION_MOVE.
    for (int action : new int[] { MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE })
      game.mView.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, places, 0, 0, 1, 1, 0, 0, 0, 0));
    // Touches reach the shadow from the renderer thread, so the test waits for all three.
    idleUntil(() -> calls.size() == 3);
    assertEquals(List.of("touchevent 0 5 30.0 40.0", "touchevent 2 3 10.0 20.0", "touchevent 2 5 30.0 40.0"), calls);
  }

  void frame() {
    game.mView.onDrawFrame(null);
    // The view's link message is handled on the main looper, so the looper is idled after each
    // frame.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aLinkFromTheEngineOpensTheBrowser() throws Exception {
    launchWithMedia();
    frame();
    assertNull(shadowOf(game).getNextStartedActivity());

    // A non-null link makes the shadow's next step return true and geturl hand over this URL.
    link = "http://link.example/page";
    frame();
    Intent intent = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("http://link.example/page", intent.getDataString());
  }

  @Test
  public void soundFollowsPauseAndResume() throws Exception {
    launchWithMedia();
    AudioTrack track = game.m_sound_interface.mTrack;
    idleUntil(() -> mixCalls.get() > 0);
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

    controller.pause();
    assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
    // Waits for a mix already in progress to finish before counting, then checks that no more
    // mixes follow.
    Thread.sleep(50);
    int mixed = mixCalls.get();
    Thread.sleep(100);
    assertEquals(mixed, mixCalls.get());

    controller.resume();
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    idleUntil(() -> mixCalls.get() > mixed);
  }

  // launches with no media and says Yes with that many free 4096-byte blocks
  void acceptDownload(int proxyPort, int freeBlocks) {
    // Pointing the HTTPS proxy at this port sends the game's download there. Port 1 has no server,
    // so that connection fails.
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(proxyPort));
    launch();
    // 60000 blocks (245,760,000 bytes) passes the game's space check, and 50000 (204,800,000
    // bytes) fails it.
    ShadowStatFs.registerStats(game.getFilesDir(), 100000, freeBlocks, freeBlocks);
    click(AlertDialog.BUTTON_POSITIVE);
  }

  @Test
  public void downloadStartsTheGameOnTheMedia() throws Exception {
    // 3 << 20 is a 3 MiB package whose header holds that length.
    byte[] bytes = media(3 << 20);
    server = new MediaServer(bytes);
    acceptDownload(server.port(), 60000);
    idleUntil(() -> game.mView != null);
    assertArrayEquals(bytes, Files.readAllBytes(assets.toPath()));
    assertEquals("pathinfo " + assets + " 0 " + bytes.length, calls.get(0));
  }

  @Test
  public void downloadWithNoServerAsksToCheckTheConnection() throws Exception {
    acceptDownload(1, 60000);
    idleUntil(() -> message().startsWith("미디어 다운로드 에러!"));
    assertNull(game.mView);
  }

  @Test
  public void tooLittleSpaceFetchesNothing() {
    acceptDownload(1, 50000);
    assertTrue(message().startsWith("죄송합니다. 적어도 205 M"));
    assertNull(game.m_downloader);
  }

  @Test
  public void cancellingTheDownloadStopsIt() throws Exception {
    server = new MediaServer(media(16 << 20));
    acceptDownload(server.port(), 60000);
    // no idling, so the download cannot end before the cancel
    for (int ii = 0; ii < 5000 && !assets.exists(); ii ++) Thread.sleep(1);
    // Cancelling the dialog reaches the downloader's onCancel. idleUntil with a condition that
    // never holds would fail, so the test passes only if main-looper work after the cancel calls
    // System.exit, and only if the partial file is deleted.
    game.mProgressDialog.cancel();
    assertExits(() -> idleUntil(() -> false));
    assertFalse(assets.exists());
  }
}
