/*
 * Declares static methods implemented in a native library; calling any of them before
 * System.loadLibrary loads it throws UnsatisfiedLinkError. GL2JNIActivity calls pathinfo,
 * move2fore, move2bkgr and ondestroy.
 */
package com.altetia;

public class GL2JNILib {
    public static native void init(int width, int height);
    public static native boolean step(long elapsedSinceLastTime);
    public static native void mixaudio(short[] stream, int count);
    public static native void touchevent(int action, int pointerid, float x, float y);
    public static native void pathinfo(String writablefilespath, String resourcepath, long resoffset, long resfilelen, boolean tall_screen);
    public static native void move2bkgr();
    public static native void move2fore();
    public static native void oncontextloss();
    public static native void ondestroy();
    public static native int geturl(byte url[], int pos);
}
