/*
 * Plays a sound file through Java Sound on its own thread, which the constructor starts. Each pass
 * opens a fresh stream and output line, copies the file to the line and drains it, and passes
 * repeat while looping is true. A missing file, or any open or read failure, prints to standard
 * error and ends the thread.
 */
package com.telvavex.mv.gui;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class WavePlayer extends Thread {

	public static WavePlayer current = null;
	private String path;
    private int state;

    public boolean looping = false;

	public WavePlayer(final String _path, final boolean _looping) {

		this.looping = _looping;
		this.path = _path;
		this.state = 0;
		start();
	}

	@Override
	public final void run() {
	    final File file = new File(this.path);
	    if (! file.exists()) {
	    	System.err.println("Wave file not found: " + this.path);
	        return;
	    }
	    boolean first = true;
	    // first guarantees a single pass when looping is false, and looping is re-checked before
	    // each later pass.
	    while (this.looping || first) {
	        first = false;
	        AudioInputStream audioInputStream = null;
	        try {
	            audioInputStream = AudioSystem.getAudioInputStream(file);
	        } catch (final UnsupportedAudioFileException e1) {
	            e1.printStackTrace();
	            return;
	        } catch (final IOException e1) {
	            e1.printStackTrace();
	            return;
	        }
	        final AudioFormat format = audioInputStream.getFormat();
	        SourceDataLine auline = null;
	        final DataLine.Info info = new DataLine.Info(
	            SourceDataLine.class, format);
	        try {
	            auline = (SourceDataLine) AudioSystem.getLine(info);
	            auline.open(format);
	        } catch (final LineUnavailableException e) {
	            e.printStackTrace();
	            return;
	        } catch (final Exception e) {
	            e.printStackTrace();
	            return;
	        }
	        if (auline.isControlSupported(FloatControl.Type.PAN)) {
	        	auline.getControl(FloatControl.Type.PAN);
	        }

	        auline.start();
	        int nBytesRead = 0;
	        // write blocks until the line takes the data, which paces the copy to playback speed.
	        final byte[] abData = new byte[1024 * 512];
	        try {
	            // read returns -1 at end of stream, which ends the copy.
	            while (nBytesRead != -1) {
	                nBytesRead = audioInputStream.read(abData, 0, abData.length);
	                if (nBytesRead >= 0) auline.write(abData, 0, nBytesRead);
	            }
	        } catch (final IOException e) {
	            e.printStackTrace();
	            return;
	        } finally {
	            // drain waits until the queued audio has played, so a looped pass restarts only
	            // after the sound has finished. close frees the line even after a read failure.
	            auline.drain();
	            auline.close();
	        }
	    }
	}
}
