/*
 * Checks whether the microphone can currently be opened, through a single shared instance.
 * isMicAvailable runs a short throwaway recording to /dev/null and reports whether it got through
 * without an exception. Every path releases the MediaRecorder before returning.
 */
package ru.quavinex.paranoia.Blockers;

import android.media.MediaRecorder;

public class MicAvailable {
    /**
     * Created lazily by getInstance on first use and then kept for the life of the process.
     */
    private static MicAvailable instance = null;
    private MicAvailable() {

    }

    public static MicAvailable getInstance(){
        if(instance==null){
            instance = new MicAvailable();
        }
        return instance;
    }

    //Method to check the Microphone's availability
    public  synchronized boolean isMicAvailable(){
        // start recording
        MediaRecorder recorder = new MediaRecorder();
        // Source, output format and encoder are set in this order because MediaRecorder requires
        // the source before the format and the format before the encoder.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // Writing to /dev/null discards the audio, since only the success of the recording
        // matters.
        recorder.setOutputFile("/dev/null");

        // Any throwable from prepare, start, the sleep or stop means the microphone could not be
        // held, so the result is false.
        try {
            recorder.prepare();
            recorder.start();
            // The 100 ms pause gives the recorder time to capture data, because a stop straight
            // after start can fail even when the microphone is free.
            Thread.sleep(100);
            recorder.stop();
            recorder.reset();
            recorder.release();
            // True only when prepare, start, sleep and stop all completed.
            return true;
        }
        catch (Exception e){
            // The recorder is reset and released on failure too, so a failed check does not keep
            // the microphone open.
            recorder.reset();
            recorder.release();
            return false;
        }
        catch (Throwable t){
            // This catches Errors that the Exception clause above lets through, with the same
            // cleanup and result.
            recorder.reset();
            recorder.release();
            return false;
        }
    }


}
