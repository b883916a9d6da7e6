// Stand-in for the native engine libMonsterTrouble (the C++ game and its renderer), which is not rebuilt:
// a Robolectric shadow of GL2JNILib that keeps what the game hands it and answers plainly, with no game logic.
package com.altetia;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GL2JNILib.class)
public class ShadowGL2JNILib {
  public static final List<String> calls = new CopyOnWriteArrayList<>();
  public static final AtomicInteger mixCalls = new AtomicInteger();
  public static String link = null;

  @Implementation protected static void init(int width, int height) { calls.add("init " + width + "x" + height); }
  @Implementation protected static void touchevent(int action, int pointerid, float x, float y) { calls.add("touchevent " + action + " " + pointerid + " " + x + " " + y); }
  @Implementation protected static void move2bkgr() { calls.add("move2bkgr"); }
  @Implementation protected static void move2fore() { calls.add("move2fore"); }
  @Implementation protected static void oncontextloss() { calls.add("oncontextloss"); }
  @Implementation protected static void ondestroy() { calls.add("ondestroy"); }

  @Implementation protected static void mixaudio(short[] stream, int count) { mixCalls.incrementAndGet(); }
  @Implementation protected static boolean step(long elapsedSinceLastTime) { calls.add("step " + elapsedSinceLastTime); return link != null; }

  @Implementation
  protected static void pathinfo(String writablefilespath, String resourcepath, long resoffset, long resfilelen, boolean tall_screen) {
    calls.add("pathinfo " + resourcepath + " " + resoffset + " " + resfilelen);
  }

  @Implementation
  protected static int geturl(byte[] url, int pos) {
    byte[] bytes = link.getBytes(StandardCharsets.UTF_8);
    System.arraycopy(bytes, 0, url, pos, bytes.length);
    link = null;
    return bytes.length;
  }

  public static void reset() {
    calls.clear();
    mixCalls.set(0);
    link = null;
  }
}
