// Stand-in for the Nokia sound API's tone player: it keeps its data, gain, listener and state and
// makes no sound. A finite play ends at once; a looping one (0 loops) plays until stopped.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int format;
    private int gain = 100;
    private int loops;
    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    public void play(int loops) {
        this.loops = loops;
        setState(SOUND_PLAYING);
        if (loops != 0) {
            setState(SOUND_STOPPED);
        }
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    public void resume() {
        play(loops);
    }

    public int getState() {
        return state;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    private void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.soundStateChanged(this, state);
        }
    }
}
