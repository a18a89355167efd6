package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the phone's sound class, which no registry serves. A WAV sound (type 5) is handed to
 * MicroEmulator's media player when one can be made; either way the sound counts as playing (state
 * 0) for the length its WAV header gives, times the loops, or until stop().
 */
public class Sound {

    private final byte[] data;
    private final int type;
    private Player player;
    private long endMillis;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        stop();
        // A loop count of 0 gives no play time here, whereas Nokia's class repeats such a sound
        // until stopped.
        endMillis = System.currentTimeMillis() + loops * durationMillis();
        if (type == 5) {
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                player.setLoopCount(loops);
                player.start();
            } catch (Throwable noAudio) {
                player = null;
            }
        }
    }

    public void stop() {
        endMillis = 0;
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    public void release() {
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** 0 while playing, 1 when stopped. */
    public int getState() {
        return System.currentTimeMillis() < endMillis ? 0 : 1;
    }

    /** Length of a PCM WAV: its data bytes over the byte rate at offset 28 of the header. */
    private long durationMillis() {
        if (type != 5 || data.length < 44) {
            return 0;
        }
        long byteRate = (data[28] & 255) | (data[29] & 255) << 8 | (data[30] & 255) << 16 | (long) (data[31] & 255) << 24;
        return byteRate == 0 ? 0 : (data.length - 44) * 1000L / byteRate;
    }
}
