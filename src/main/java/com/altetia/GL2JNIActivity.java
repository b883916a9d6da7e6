/*
 * Starts a native OpenGL game once its data pack is found, and otherwise downloads that pack
 * before starting. onCreate calls GetPathInfo, which looks for the pack as a raw resource from
 * getHog, then as Assets.bin in internal storage, then on external storage. If none is found, it
 * shows the download prompt and sets m_downloading. Accepting the prompt runs onClick, which picks
 * a destination with enough free space and starts AssetsDownloader, whose outcome comes back
 * through SetTheHogCopyResult. GameStart sends the path, offset and length to native code and
 * creates the view, and lifecycle callbacks forward pause, resume and destroy only while
 * m_downloading is false.
 */
package com.altetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GL2JNIActivity extends Activity implements DialogInterface.OnClickListener {
  /**
   * Keys for the downloader's user-facing texts, each resolved through getDownloaderMessageString.
   */
  public enum dsmid
  {
    DSMID_CHECK_CONNECTION,
    DSMID_NEEDTO1,
    DSMID_NEEDTO2,
    DSMID_NOMEM1,
    DSMID_NOMEM2,
    DSMID_DOWNLOADING,
    DSMID_YES,
    DSMID_NO,
    DSMID_OK
  }
  Context mContext;
  GL2JNIView mView = null;
  ProgressDialog mProgressDialog = null;
  SoundInterface m_sound_interface = null;
  /**
   * File holding the game data handed to native code: the APK itself at first, replaced by an
   * Assets.bin path when the data lives outside it.
   */
  String mApkFilePath = null;
  String mWritablePath = null;
  /**
   * Byte range of the data inside mApkFilePath; the offset stays 0 for a standalone Assets.bin.
   */
  long mResOffset = 0;
  long mResFilelen = 0;
  AssetsDownloader m_downloader = null;
  /**
   * Starts true so GameStart does not resume the view before onResume has run; onResume clears it.
   */
  boolean m_paused = true;
  /**
   * True while the pack is missing or downloading, when mView and m_sound_interface are still
   * null, so lifecycle callbacks must skip them.
   */
  boolean m_downloading = false;

  AlertDialog m_download_start = null;
  String mExtMediaFilePath = null;

  /**
   * Package size in megabytes, used both in dialog text and in the free-space check.
   */
  int mMediaPackageSize = 1;
  String mUrlName = null;


  /**
   * Returns the empty string for every key; a subclass overrides it to supply real dialog texts.
   */
  public String getDownloaderMessageString(dsmid id)
  {
    return "";
  }

  /**
   * Must run before onCreate so the download prompt and space check see the subclass's size and
   * URL.
   */
  public void configure(int size, String url)
  {
    mMediaPackageSize = size;
    mUrlName = url;
  }

  /**
   * Overwrites a file named language in the app's files directory with one byte, the low 8 bits of
   * the char; write errors are ignored.
   */
  public void forcelanguage(char language_id)
  {
    mContext = getApplication();
    mWritablePath = mContext.getFilesDir().getAbsolutePath();
    try
    {
      FileOutputStream fos = new FileOutputStream(mWritablePath+"/language", false);
      fos.write(language_id);
      fos.close();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    mContext = getApplication();
    // When no pack is found, GetPathInfo has already shown the download prompt, and the game
    // starts later from SetTheHogCopyResult.
    if (!GetPathInfo(mContext))
    {
      m_downloading = true;
    }
    else
    {
      GameStart();
    }
  }

  /**
   * Requires mApkFilePath, mResOffset and mResFilelen to describe a usable pack, since SetPathInfo
   * sends them to native code before the view exists.
   */
  protected void GameStart()
  {
    SetPathInfo();

    m_sound_interface = new SoundInterface();
    m_sound_interface.Init();

    mView = new GL2JNIView(mContext, false, 16, 8, m_sound_interface, mUrlHandler);
    setContentView(mView);

    // If onResume already ran while downloading, replay the resume steps it skipped.
    if (!m_paused)
    {
      GL2JNILib.move2fore();
      mView.onResume();
      m_sound_interface.Pause(false);
    }

    // Cleared last so lifecycle callbacks touch mView and the sound interface only once both
    // exist.
    m_downloading = false;
  }

  @Override protected void onPause() {
    super.onPause();

    m_paused = true;
    if (!m_downloading)
    {
      mView.onPause();
      m_sound_interface.Pause(true);
      GL2JNILib.move2bkgr();
    }
  }

  @Override protected void onResume() {
    super.onResume();

    m_paused = false;
    if (!m_downloading)
    {
      GL2JNILib.move2fore();
      mView.onResume();
      m_sound_interface.Pause(false);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    if (!m_downloading)
    {
      GL2JNILib.ondestroy();
    }
  }

  /**
   * Back sends the task to the background instead of finishing the activity, so native state is
   * kept.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      moveTaskToBack(true);
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }

    return result;
  }

  /**
   * Dialog ids are 0 for a connection failure, 1 for the download prompt and 2 for too little
   * storage; every button ends the process except Yes on id 1, which continues in onClick.
   */
  @Override
  protected Dialog onCreateDialog(int value)
  {
    AlertDialog alert;
    AlertDialog.Builder builder;

    switch (value)
    {
      case 0:  // connection error
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getDownloaderMessageString(dsmid.DSMID_CHECK_CONNECTION));
        builder.setCancelable(false);
        builder.setPositiveButton(getDownloaderMessageString(dsmid.DSMID_OK), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            System.exit(0);
          }
        });
        alert = builder.create();
        break;
      case 1:  // ask for download
        builder = new AlertDialog.Builder(this);
        // With a 205 MB package, the text is NEEDTO1, then "205", then NEEDTO2.
        builder.setMessage(getDownloaderMessageString(dsmid.DSMID_NEEDTO1) + mMediaPackageSize + getDownloaderMessageString(dsmid.DSMID_NEEDTO2));
        builder.setCancelable(false);
        builder.setPositiveButton(getDownloaderMessageString(dsmid.DSMID_YES), this);
        builder.setNegativeButton(getDownloaderMessageString(dsmid.DSMID_NO), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            System.exit(0);
          }
        });
        // Kept so onClick can dismiss this prompt.
        m_download_start = alert = builder.create();
        break;
      case 2:  // not enough space
        builder = new AlertDialog.Builder(this);
        builder.setMessage(getDownloaderMessageString(dsmid.DSMID_NOMEM1) + mMediaPackageSize + getDownloaderMessageString(dsmid.DSMID_NOMEM2));
        builder.setCancelable(false);
        builder.setPositiveButton(getDownloaderMessageString(dsmid.DSMID_OK), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            System.exit(0);
          }
        });
        alert = builder.create();
        break;
      default:
        alert = null;
    }

    return alert;
  }

  // Opens the URL passed under key "a" in a browser
  final Handler mUrlHandler = new Handler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      String urlname = msg.peekData().getString("a");
      final Uri uri = Uri.parse(urlname);
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
    }
  };

  /**
   * Lazily shows a single indeterminate, cancelable progress dialog and reuses it; m_downloader
   * becomes its cancel listener, so it should exist before the first call.
   */
  public ProgressDialog GetTheProgressDialog()
  {
    if (mProgressDialog == null)
    {
      mProgressDialog = ProgressDialog.show(this, "", getDownloaderMessageString(dsmid.DSMID_DOWNLOADING), true, true, m_downloader);
      mProgressDialog.setCanceledOnTouchOutside(false);
    }

    return mProgressDialog;
  }

  /**
   * Result 1 starts the game, using the downloader's total work as the pack length; 0 shows the
   * connection error dialog; any other value exits.
   */
  public void SetTheHogCopyResult(int result)
  {
    if (result == 1)  // success
    {
      // mApkFilePath already points at the file chosen in onClick and mResOffset is 0, so only the
      // length needs setting.
      mResFilelen = m_downloader.GetTotalWork();
      GameStart();
    }
    else
    if (result == 0)  // retryable
    {
      showDialog(0);
    }
    else
    {
      System.exit(0);
    }
  }

  /**
   * Handles Yes on the download prompt: it prefers external storage, falls back to internal
   * storage, and requires more free blocks than the package needs in either place.
   */
  public void onClick(DialogInterface dialog, int id)
  {
    boolean found_path = false;

    m_download_start.dismiss();

    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      mApkFilePath = mExtMediaFilePath + "/Assets.bin";

      StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
      int blockscount = fs.getAvailableBlocks();
      int blockssize  = fs.getBlockSize();
      // Required blocks are the package bytes divided by the block size; 205 MB is 214958080
      // bytes, so with 4096-byte blocks more than 52480 must be free.
      if (blockssize > 0 && blockscount > ((mMediaPackageSize << 20) / blockssize))
      {
        File filepath = new File(mExtMediaFilePath);
        // Creates the app-specific external directory computed in GetPathInfo, which may not exist
        // yet.
        filepath.mkdirs();
        found_path = true;
      }
    }

    if (!found_path)
    {
      mApkFilePath = mWritablePath + "/Assets.bin";

      StatFs fs = new StatFs(mWritablePath);
      int blockscount = fs.getAvailableBlocks();
      int blockssize  = fs.getBlockSize();
      if (blockssize > 0 && blockscount > ((mMediaPackageSize << 20) / blockssize))
      {
        found_path = true;
      }
    }

    // Without a URL or enough space in either location, the insufficient-storage dialog is shown
    // instead.
    if (found_path && mUrlName != null)
    {
      m_downloader = new AssetsDownloader(this, new File(mApkFilePath), mUrlName);
      m_downloader.SetTotalWork(0);
      m_downloader.execute();
    }
    else
    {
      showDialog(2);
    }
  }

  /**
   * Returns null here, so the base class goes straight to searching for Assets.bin; a subclass can
   * return a pack bundled as a raw resource.
   */
  public AssetFileDescriptor getHog()
  {
    return null;
  }

  /**
   * Returns true with mApkFilePath, mResOffset and mResFilelen describing usable data; returns
   * false after showing the download prompt.
   */
  private boolean GetPathInfo(Context context)
  {
    mWritablePath = context.getFilesDir().getAbsolutePath();
    ApplicationInfo appInfo = context.getApplicationInfo();
    // By default the data is read from the APK at the resource's offset and length.
    mApkFilePath = appInfo.sourceDir;

    try
    {
      AssetFileDescriptor afd = getHog();
      if (afd != null)
      {
        mResOffset = afd.getStartOffset();
        mResFilelen = afd.getLength();
        afd.close();
      }
    }
    catch (IOException e)
    {
      mResFilelen = 0;
    }

    // A null descriptor, a read failure or a resource under 100 bytes counts as no bundled data.
    if (mResFilelen < 100)  // no usable hog among the resources
    {
      String state = Environment.getExternalStorageState();
      boolean sdaccessible = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

      mResFilelen = 0; mResOffset = 0;
      // check hog existence
      mApkFilePath = mWritablePath + "/Assets.bin";
      // Internal storage is checked first; on success CheckAssets has already set mResFilelen.
      if (CheckAssets(mApkFilePath)) return true;

      // check additional datafiles
      mExtMediaFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.getClass().getPackage().getName() + "/files";
      // The external path is stored even when the card is unavailable, because onClick uses it as
      // the preferred download target.
      if (sdaccessible)
      {
        mApkFilePath = mExtMediaFilePath + "/Assets.bin";
        if (CheckAssets(mApkFilePath)) return true;
      }
      showDialog(1);
      return false;
    }

    return true;
  }

  private void SetPathInfo()
  {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // The screen counts as tall when its width is under five inches; 720 px at 320 dpi is 2.25
    // inches, so it is tall.
    boolean tall_screen = metrics.widthPixels < metrics.xdpi * 5.f;

    GL2JNILib.pathinfo(mWritablePath, mApkFilePath, mResOffset, mResFilelen, tall_screen);
  }

  /**
   * Accepts a file only when the length in its header is over 4 and equals the file's real size,
   * which rejects a truncated download.
   */
  private boolean CheckAssets(String filename)
  {
    File file = new File(filename);
    int totallen = 0;

    try
    {
      FileInputStream fs = new FileInputStream(file);

      // first four bytes hold the little-endian total file length
      for (int ii = 0; ii < 4 ; ii ++)
      {
        // Header bytes 00 10 00 00 give 0x00 plus 0x10 shifted by 8, which is 4096.
        totallen = totallen + (fs.read() << (ii * 8));
      }
      fs.close();
    }
    catch (FileNotFoundException e)
    {
      totallen = 0;
    }
    catch (IOException e)
    {
      totallen = 0;
    }

    if (totallen > 4 && totallen == file.length())
    {
      mResFilelen = totallen;
      return true;
    }
    return false;
  }
}
