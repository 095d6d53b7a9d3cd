/*
 * Holds the microphone for this app to block it from others, through a single shared instance.
 * block mutes the system microphone and starts a MediaRecorder writing to /dev/null. unblock
 * unmutes it and frees the recorder. allreadyBlocked makes repeat calls to block do nothing until
 * unblock clears it, and both methods synchronize on the instance so they never overlap.
 */
package ru.quavinex.paranoia.Blockers;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import ru.quavinex.paranoia.Utils.Tools;

public class MicBlocker {
    private MediaRecorder recorder;
    private AudioRecord au;

    private static MicBlocker instance = null;
    /**
     * True only after block has started the recorder; unblock sets it back to false.
     */
    private Boolean allreadyBlocked = false;
    private MicBlocker() {

    }

    private AudioManager am = null;

    public static MicBlocker getInstance(){
        if(instance==null){
            instance = new MicBlocker();
        }
        return instance;
    }

    /**
     * Returns Tools.RESULT_SUCCESS when the recorder runs or was already running, RESULT_ERROR
     * when configuring it throws, and RESULT_WARNING when muting, prepare or start fails; each
     * failure first calls unblock.
     */
    public synchronized int block(Context context) throws InterruptedException {
        // A second block while already blocked returns success at once, without creating another
        // recorder.
        if (allreadyBlocked == true) {
            return Tools.RESULT_SUCCESS;
        } else{
            // start recording

            recorder = new MediaRecorder();
            // Configuration errors are caught apart from the start errors below, so they return
            // RESULT_ERROR rather than RESULT_WARNING.
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioChannels(2);
                recorder.setOutputFile("/dev/null");
            } catch (Exception e) {
                // unblock releases the recorder just created and unmutes the microphone before the
                // error is returned.
                unblock(context);
                allreadyBlocked = false;
                return Tools.RESULT_ERROR;
            }

            // The AudioManager is kept in am so that unblock can later unmute through the same
            // service object.
            try {

                am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Muting comes before prepare, so the microphone is already muted even if
                // recording then fails; unblock in the catch clauses turns the mute off again.
                am.setMicrophoneMute(true);
                // prepare must complete before start; calling start on an unprepared recorder
                // throws IllegalStateException.
                recorder.prepare();
                recorder.start();
            } catch (IllegalStateException e) {
                // A recorder in the wrong state is torn down and reported as a warning, and the
                // blocked flag stays false.
                unblock(context);
                return Tools.RESULT_WARNING;
            } catch (Exception e) {
                // unblock is wrapped again here so that a failure during cleanup still returns a
                // warning instead of propagating.
                try {
                    unblock(context);
                    return Tools.RESULT_WARNING;
                } catch (Throwable t) {
                    return Tools.RESULT_WARNING;

                }
            }

            // Set only after start succeeded, so a failed block never makes later calls return
            // success early.
            allreadyBlocked = true;

            return Tools.RESULT_SUCCESS;
        }
    }

    /**
     * Safe to call whether or not block ran: it clears the flag, unmutes the microphone, then
     * stops and frees any recorder.
     */
    public synchronized void unblock(Context context) {
        // The flag is cleared first, so the next block call always builds a fresh recorder.
        allreadyBlocked = false;
        // am is null when block never reached the mute step, so the service is fetched here.
        if(am == null)am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        try {
            // Failures while unmuting are ignored so that the recorder is still released.
            am.setMicrophoneMute(false);
        }
        catch (Exception e){
        }
        // A null recorder means nothing was created since the last unblock, so there is nothing to
        // stop.
        if(recorder != null) {
            try {
                try {
                    recorder.stop();
                }
                catch (Exception e){
                    // A recorder that never started cannot stop; it is still reset and released.
                }
                // reset then release frees the native recorder and the microphone; a recorder must
                // not be used after release.
                recorder.reset();
                recorder.release();
                // Dropping the reference makes a repeated unblock skip this block.
                recorder = null;
            }
            catch (Exception e){
            }
        }
    }

}
