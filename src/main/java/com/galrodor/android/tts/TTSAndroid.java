/*
 * Speaks text through the platform TextToSpeech engine, optionally from audio files rendered ahead
 * of time. prepare() synthesizes a message into a temporary "maneuver-*.wav" file and records it
 * in files and messages. A later speak() of the exact same text plays that file through a
 * MediaPlayer and deletes it; text that was not prepared goes straight to the engine. Leftover
 * files in the cache directory are removed by the listener-taking constructor and by shutdown().
 */
package com.galrodor.android.tts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;

public class TTSAndroid implements TTS {
	public static final String LOGTAG = TTSAndroid.class.getSimpleName();
	public static final int LANG_AVAILABLE = TextToSpeech.LANG_AVAILABLE;
	public static final int LANG_MISSING_DATA = TextToSpeech.LANG_MISSING_DATA;
	public static final int LANG_NOT_SUPPORTED = TextToSpeech.LANG_NOT_SUPPORTED;
	public static final int QUEUE_ADD = TextToSpeech.QUEUE_ADD;
	public static final int QUEUE_FLUSH = TextToSpeech.QUEUE_FLUSH;

	private TextToSpeech tts = null;
  private Context context;
  private MediaPlayer player;
  private UtteranceFileFilter filter;
  /**
   * Maps each prepared message text to its synthesized audio file; the key must equal the text
   * later passed to speak() for the file to be used.
   */
  private Hashtable<String, File> files;
  /**
   * Prepared texts in the order prepare() added them; trimmed from the head by prepare().
   */
  private LinkedList<String> messages;
	private static final int MAX_QUEUE_SIZE = 10;

	/**
	 * Accepts only non-directory files whose names start with PREFIX and end with EXT, the same
	 * pair prepare() hands to File.createTempFile, so cleanup matches only files shaped like
	 * prepared audio.
	 */
	class UtteranceFileFilter implements FilenameFilter {
		final static String PREFIX = "maneuver-";
		final static String EXT = ".wav";
		@Override
		public boolean accept(File dir, String filename) {
			if (new File(dir, filename).isDirectory())
				return false;
			return filename.startsWith(PREFIX) && filename.endsWith(EXT);
		}
	}
  
  /**
   * Unlike the other constructor, this one registers no init listener and does not delete old
   * prepared files.
   */
  public TTSAndroid(Context context) {
    Log.d(LOGTAG, "-----------> Creating new TTSAndroid Instance!!!");
    this.context = context;
  	tts = new TextToSpeech(context, null);
  	files = new Hashtable<String, File>();
  	messages = new LinkedList<String>();
  	player = new MediaPlayer();
  	filter = new UtteranceFileFilter();
	}

  public TTSAndroid(Context context, final TextToSpeech.OnInitListener l) {
    this.context = context;
  	files = new Hashtable<String, File>();
  	messages = new LinkedList<String>();
  	player = new MediaPlayer();
 	  filter = new UtteranceFileFilter();

 	  // The caller's listener is wrapped only when given; with null the engine is created with no
 	  // init callback.
 	  OnInitListener initListener = null;
 	  if (l != null) {
  		initListener = new OnInitListener() {
        @Override
        public void onInit(int status) {
        	l.onInit(status);
        }
  		};
  	}
  	tts = new TextToSpeech(context, initListener);
  	
  	deleteManeuverFiles();
	}

	private void deleteManeuverFiles() {
	  Log.d(LOGTAG, "----> deleteManeuverFiles()");
	  File dir = context.getCacheDir();
  	// Scans only the context's cache directory; prepared files stored anywhere else are not
  	// removed here.
  	File[] files = dir.listFiles(filter);
		for (int idx = 0; idx < files.length; idx++) {
			Log.d(LOGTAG, "----> delete file: " + files[idx].getAbsolutePath());
			files[idx].delete();
		}
  }

	@Override
  public int setLanguage(Locale locale) {
		// Availability is logged before the change so the log shows both the probe and the actual
		// result; the caller receives only the setLanguage status.
		logError(tts.isLanguageAvailable(locale));
		int res = tts.setLanguage(locale);
		logError(res);
		Locale ttsLoc = tts.getLanguage();
		Log.d(LOGTAG, "Current TTS locale used: " + ttsLoc);
		return res; 
  }

	@Override
  public Locale getLanguage() {
		return tts.getLanguage();
  }
	
	/**
	 * Logs the meaning of a TextToSpeech language status code; any other value logs nothing.
	 */
	private void logError(int res) {
  	switch (res) {
  		case LANG_AVAILABLE:
  			Log.d(LOGTAG, "Language available");
  			break;
  		case TextToSpeech.LANG_COUNTRY_AVAILABLE:
  			Log.d(LOGTAG, "Country available");
  			break;
  		case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
  			Log.d(LOGTAG, "Country and variant available");
  			break;
  		case LANG_MISSING_DATA:
  			Log.d(LOGTAG, "Error: missing lamguage data");
  			break;
  		case LANG_NOT_SUPPORTED:
  			Log.d(LOGTAG, "Error: language not supported");
  			break;
  	}
	}

  @Override
	public void speak(String message) {
  	speak(message, QUEUE_FLUSH);
  }
  
  @Override
  public void speak(String message, int messageType) {
		// A prepared file is taken out of both collections before use, so each prepared file plays
		// at most once and a repeat speak() of the same text goes to the engine.
		File file = files.get(message);
		if (file != null) {
			files.remove(message);
			messages.remove(message);
		}
		if (file != null) {
			try {
				// reset() stops anything the player is still playing, so a prepared message
				// interrupts the previous one whatever messageType says; messageType is used only
				// on the engine path.
				player.reset();
				player.setDataSource(file.getAbsolutePath());
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.prepare();
				player.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The file is deleted whether or not playback setup threw.
			file.delete();
		} else {
	  	tts.speak(message, messageType, null);
		}
	}

	@Override
  public void prepare(String message) {
		// The oldest entry is dropped from messages only; with 11 held, polling brings it to 10
		// before the add, so the list tops out at 11.
		if (messages.size() > MAX_QUEUE_SIZE) {
			messages.poll();
		}
		File file = files.get(message);
		// Text that is already prepared is not synthesized again.
		if (file == null) {
			try {
				File maneuver = File.createTempFile(UtteranceFileFilter.PREFIX, UtteranceFileFilter.EXT);
				HashMap<String, String> myHashAlarm = new HashMap<String, String>();
				myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
				// On an IOException from createTempFile, nothing is recorded and the text is later
				// spoken by the engine.
				tts.synthesizeToFile(message, null, maneuver.getAbsolutePath());
				files.put(message, maneuver);
				messages.add(message);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
  @Override
	public void speak(String text, int queueMode, HashMap<String, String> params) {
  	tts.speak(text, queueMode, params);
  }

  @Override
  public int stop() {
  	return tts.stop();
  }
	
  @Override
  public void shutdown() {
  	
  	// Files are deleted before the engine shuts down.
  	deleteManeuverFiles();

  	tts.shutdown();
  }
  
  /**
   * Wraps the caller's listener in the engine's utterance callback and passes each utterance id
   * on; null clears the engine's listener.
   */
  public void setUtteranceCompletedListener(final UtteranceCompletedListener l) {
  	if (l != null) {
	  	OnUtteranceCompletedListener listener = new OnUtteranceCompletedListener() {
				@Override
        public void onUtteranceCompleted(String utteranceId) {
					l.onUtteranceCompleted(utteranceId);
        }
	  	};
	  	tts.setOnUtteranceCompletedListener(listener);
  	} else
  		tts.setOnUtteranceCompletedListener(null);
  }
}
