/*
 * Stands in for speech by showing each message as a long Toast. Queue modes and params are
 * ignored, prepare() does nothing, and language is only stored: setLanguage() always reports
 * LANG_AVAILABLE, stop() always reports SUCCESS, and getLanguage() starts at the default locale.
 */
package com.galrodor.android.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class ToastOutput implements TTS {
  private Locale language;
  private Context context;

  public ToastOutput(Context context) {
    this.language = Locale.getDefault();
    this.context = context;
  }

  @Override
  public void shutdown() {
    // nothing to do
  }

  @Override
  public int setLanguage(Locale locale) {
    language = locale;
    return TextToSpeech.LANG_AVAILABLE;
  }

  @Override
  public Locale getLanguage() {
    return language;
  }

  @Override
  public int stop() {
    return TextToSpeech.SUCCESS;
  }

  @Override
  public void prepare(String message) {
  }

  @Override
  public void speak(String message, int messageType) {
    speak(message);
  }

  @Override
  public void speak(String text, int queueMode, HashMap<String, String> params) {
    speak(text);
  }

  @Override
  public void speak(String message) {
    Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    toast.show();
  }
}
