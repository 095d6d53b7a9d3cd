/*
 * Runnable that mutes the system microphone through the AudioManager stored on the given
 * UnlockReceiver.
 */
package ru.quavinex.paranoia.Runnable;

import ru.quavinex.paranoia.Receivers.UnlockReceiver;

public final class Mute implements Runnable
{
    private UnlockReceiver unlockReceiver;
    public Mute(UnlockReceiver unlockReceiver)
    {
        this.unlockReceiver = unlockReceiver;
    }

    /**
     * Reads unlockReceiver.audioManager when run, so that field must be set by then or the call
     * throws NullPointerException.
     */
    public final void run() {
        unlockReceiver.audioManager.setMicrophoneMute(true);
    }
};
