/*
 * Sets up the shared activity for one game. It loads the native library, passes package size and
 * download URL, and writes the language byte 'k', all before the base onCreate, which needs them.
 * It also supplies a bundled raw resource as the data pack and the dialog texts.
 */
package com.altetia.monster.trouble_kr;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

import com.altetia.GL2JNIActivity;

public class TheGame extends GL2JNIActivity {
  /**
   * These shadow the base fields of the same names and reach the base class only through
   * configure.
   */
  final int mMediaPackageSize = 205;
  final String mUrlName = "https://downloads.example/DataFiles/MtAssets.bin";

  @Override
  protected void onCreate(Bundle icicle) {
    System.loadLibrary("MonsterTrouble");

    super.configure(mMediaPackageSize, mUrlName);
    super.forcelanguage('k');

    super.onCreate(icicle);
  }

  public AssetFileDescriptor getHog()
  {
    // openRawResourceFd gives the resource's offset and length inside the APK and works only for
    // resources stored uncompressed.
    return getApplication().getResources().openRawResourceFd(R.raw.hog);
  }

  public String getDownloaderMessageString(dsmid id)
  {
    String message;
    switch (id)
    {
      case DSMID_CHECK_CONNECTION :
        message = "미디어 다운로드 에러! 인터넷 연결상태를 확인하세요.";
        break;
      case DSMID_NEEDTO1 :
        message = "미디어 패키지(";
        break;
      case DSMID_NEEDTO2 :
        message = " M) 다운로드가 필요합니다. 지금 웹사이트에서 다운로드 받으시겠습니까?";
        break;
      case DSMID_NOMEM1 :
        message = "죄송합니다. 적어도 ";
        break;
      case DSMID_NOMEM2 :
        message = " M의 내부메모리 또는 SD 카드가 필요합니다. ";
        break;
      case DSMID_DOWNLOADING :
        message = "Downloading Assets...";
        break;
      case DSMID_YES :
        message = "Yes";
        break;
      case DSMID_NO :
        message = "No";
        break;
      case DSMID_OK :
        message = "Ok";
        break;
      default:
        message = "";
        break;
    }

    return message;
  }
}
