package com.alberia.hs.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Plays the voice clips SoundPlayUtil picks, in order. The recorded clips are missing, so each clip index
 * sounds as a short tone of its own (the 16 DTMF tones, by index modulo 16). A new list waits for the
 * clips still queued. Nothing sounds while the run voice setting (RunSetAct's switch, RunAct's sound button)
 * is off.
 */
public class SoundPlayManager {

    private static final int CLIP_MS = 150;
    private static final int GAP_MS = 100;

    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long queueEnd;

    public SoundPlayManager(Context context) {
    }

    public void playAudio(int clip) {
        ArrayList<Integer> clips = new ArrayList<>();
        clips.add(clip);
        playAudio(clips);
    }

    public synchronized void playAudio(ArrayList<Integer> clips) {
        if (!new RunSetUtil().getRunOepn()) {
            return;
        }
        long at = Math.max(SystemClock.uptimeMillis(), queueEnd);
        for (final int clip : clips) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    toneGenerator.startTone(clip % 16, CLIP_MS);
                }
            }, at);
            at += CLIP_MS + GAP_MS;
        }
        queueEnd = at;
    }
}
