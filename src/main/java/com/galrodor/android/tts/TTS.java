/*
 * Declares the speech output operations that callers use without knowing whether text is spoken by
 * an engine or only displayed.
 */
package com.galrodor.android.tts;

import java.util.HashMap;
import java.util.Locale;

public interface TTS {
	public void shutdown();
	public int setLanguage(Locale locale);
	public Locale getLanguage();
	public int stop();
	public void prepare(String message);
	public void speak(String message, int type);
	public void speak(String message);
	public void speak(String text, int queueMode, HashMap<String, String> params);
}
