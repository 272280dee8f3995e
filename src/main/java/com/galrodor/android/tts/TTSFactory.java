/*
 * Chooses the speech output: Toast display when AppUtils.getVersion() is below 4 or on the "gault"
 * device, otherwise the engine-backed TTSAndroid.
 */
package com.galrodor.android.tts;

import android.content.Context;
import android.os.Build;

import com.galrodor.android.app.AppUtils;

public class TTSFactory {
  public static TTS getTTS(Context context) {
    TTS tts;

    if (AppUtils.getVersion() < 4)
      tts = new ToastOutput(context);
    else {
      // speech output is disabled on this device
      if (Build.DEVICE.equals("gault"))
        tts = new ToastOutput(context);
      else
        tts = new TTSAndroid(context);
    }
    
    return tts;
  }
}
