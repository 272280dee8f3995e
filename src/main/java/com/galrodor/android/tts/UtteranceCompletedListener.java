/*
 * Callback interface with a single method that receives the id string of the finished utterance.
 */
package com.galrodor.android.tts;

/**
 * Told when the speech engine has finished an utterance.
 */
public interface UtteranceCompletedListener
{
	public void onUtteranceCompleted(String utteranceId);
}
