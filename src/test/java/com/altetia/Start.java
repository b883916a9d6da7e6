/*
 * Builds TheGame through create, start and resume, then looks at the latest dialog Robolectric
 * recorded. If that dialog is showing, its message and the labels of its two buttons are printed;
 * otherwise the activity's content view is printed.
 */
package com.altetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.altetia.monster.trouble_kr.TheGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start: it launches TheGame as a tap on its icon does and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Activity game = Robolectric.buildActivity(TheGame.class, icon).create().start().resume().get();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

    // The null check covers a launch that made no dialog at all.
    if (dialog != null && dialog.isShowing())
    {
      System.out.println(shadowOf(dialog).getMessage());
      System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }
    else
    {
      System.out.println("Game view: " + shadowOf(game).getContentView());
    }
  }
}
