/*
 * Streams 16-bit stereo PCM at 44100 Hz. Init sizes an AudioTrack at its minimum buffer and starts
 * a thread that has the native mixer fill each buffer and then writes it to the track. mPaused
 * starts true, so the thread waits until Pause(false) plays the track and wakes it. Init must run
 * before Pause.
 */
package com.altetia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SoundInterface implements Runnable {
  static final int SAMPLE_RATE = 44100;
  AudioTrack mTrack = null;
  boolean mPaused = true;
  int mBufferSize = 0;

  public void Init()
  {
    mBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
    new Thread(this).start();
  }

  public synchronized void Pause(boolean pause)
  {
    mPaused = pause;
    if (pause)
    {
      mTrack.pause();
    }
    else
    {
      mTrack.play();
      notifyAll();
    }
  }

  public void run()
  {
    // mBufferSize counts bytes, and two bytes per short give the number of samples.
    short[] buffer = new short[mBufferSize / 2];

    try
    {
      while (true)
      {
        synchronized (this)
        {
          while (mPaused) wait();
        }
        GL2JNILib.mixaudio(buffer, buffer.length);
        mTrack.write(buffer, 0, buffer.length);
      }
    }
    catch (InterruptedException e)
    {
    }
  }
}
