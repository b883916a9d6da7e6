/*
 * Hosts the native engine's OpenGL ES 2 rendering as its own renderer and passes input to
 * GL2JNILib. Touches are queued onto the renderer thread, a new surface and each size change reach
 * the engine, and each frame steps the engine by the milliseconds since the last frame. When a
 * step returns true, the view reads a URL from the engine and posts it under key "a" to the
 * handler given to the constructor, so the link is handled off the renderer thread.
 */
package com.altetia;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView implements GLSurfaceView.Renderer {
  Handler mUrlHandler;
  long mLastTime = 0;

  public GL2JNIView(Context context, boolean translucent, int depth, int stencil, SoundInterface sound_interface, Handler url_handler) {
    super(context);
    mUrlHandler = url_handler;

    setEGLContextClientVersion(2);
    if (translucent)
    {
      getHolder().setFormat(PixelFormat.TRANSLUCENT);
      setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
    }
    else
    {
      // Opaque surfaces ask for a 16-bit RGB 565 colour buffer with no alpha, while translucent
      // ones need 8 bits per channel.
      setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
    }
    setRenderer(this);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    int first = event.getActionIndex();
    int last = first;

    // The action index picks the one pointer that went down or up. Extra fingers are reported with
    // the plain codes, so a second finger going down is sent with code 0, ACTION_DOWN.
    if (action == MotionEvent.ACTION_POINTER_DOWN) action = MotionEvent.ACTION_DOWN;
    if (action == MotionEvent.ACTION_POINTER_UP) action = MotionEvent.ACTION_UP;
    if (action == MotionEvent.ACTION_MOVE)  // a move reports every pointer
    {
      first = 0;
      last = event.getPointerCount() - 1;
    }

    for (int ii = first; ii <= last; ii ++)
    {
      final int touch_action = action;
      final int pointer_id = event.getPointerId(ii);
      final float x = event.getX(ii);
      final float y = event.getY(ii);
      queueEvent(new Runnable() {
        public void run() {
          GL2JNILib.touchevent(touch_action, pointer_id, x, y);
        }
      });
    }
    return true;
  }

  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // Resetting the clock here keeps the first step on a new surface from counting the time spent
    // without one.
    mLastTime = System.currentTimeMillis();
    GL2JNILib.oncontextloss();
  }

  public void onSurfaceChanged(GL10 gl, int width, int height) {
    GL2JNILib.init(width, height);
  }

  public void onDrawFrame(GL10 gl) {
    long now = System.currentTimeMillis();

    if (GL2JNILib.step(now - mLastTime))  // the engine has a link for the browser
    {
      // The engine copies the URL bytes into this 1024-byte buffer from position 0 and returns
      // their count, and the platform charset decodes them.
      byte[] url = new byte[1024];
      int len = GL2JNILib.geturl(url, 0);
      Bundle data = new Bundle();
      data.putString("a", new String(url, 0, len));
      Message msg = mUrlHandler.obtainMessage();
      msg.setData(data);
      mUrlHandler.sendMessage(msg);
    }
    mLastTime = now;
  }
}
