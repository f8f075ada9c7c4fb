package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's tone player is
 * hardware, so this one accepts the tune and plays nothing.
 */
public class Sound {

    public Sound(final byte[] data, final int type) {
    }

    public void setGain(final int gain) {
    }

    public void play(final int loop) {
    }
}
