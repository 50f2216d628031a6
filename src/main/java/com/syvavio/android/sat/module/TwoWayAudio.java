/*
 * Streams microphone audio to a TCP server. Creating an instance starts a thread that connects
 * with retries and opens an 8 kHz mono 16-bit AudioRecord. The thread then reads about every 100
 * ms and writes framed chunks until stop sets the static isTerminate flag. On each pass the thread
 * reads isEnable and needFlush, and while isEnable is off it sends a chunk only once per needFlush
 * request. The socket and recorder are created on that thread and released by dispose when it
 * ends.
 */
package com.syvavio.android.sat.module;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TwoWayAudio {
    String ip;
    String port;
    /**
     * Static, so stop on any instance ends every running stream, and each new instance clears the
     * flag for all of them.
     */
    public static volatile boolean isTerminate = false;
    Socket socket;
    AudioRecord recorder;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public boolean isEnable = false;
    public boolean needFlush = false;

    public TwoWayAudio(String ip, String port, boolean isEnable) {
        this.ip = ip;
        this.port = port;
        this.isEnable = isEnable;
        isTerminate = false;
        startStreaming();
    }
    
    public void startStreaming() {
        Thread streamThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                if (!connectSocket(ip, port)) {
                    Log.d("bamboo","Connect socket failed");
                    return;
                }
                
                OutputStream os = null;
                try {
                    os = socket.getOutputStream();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                // At 8000 samples per second and 2 bytes per sample, 16000 bytes is one second of
                // audio, so the buffer never holds less than that.
                if(bufferSize < 16000){
                    bufferSize = 16000;
                }
                byte[] buffer = new byte[bufferSize];
                byte[] outBuffer = new byte[bufferSize];
                Log.d("bamboo","Buffer created of size " + bufferSize);
                try{
                    recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
                    Log.d("bamboo","Recorder initialized");
                }catch(IllegalArgumentException e){
                    dispose();
                    return;
                }


                // An AudioRecord can be built without throwing yet still report
                // STATE_UNINITIALIZED, and startRecording would then throw; this check stops
                // first.
                if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    Log.d("bamboo","Recorder uninitialized");
                    dispose();
                    return;
                }

                recorder.startRecording();
                int readSize;
                // Sends one full-size chunk from buffer before anything has been read into it.
                sendVoice(bufferSize, outBuffer, buffer, os);
                while(!isTerminate) {
                    readSize = recorder.read(buffer, 0, buffer.length);
                    if(isEnable){
                        if(readSize > 0) {
                            sendVoice(readSize, outBuffer, buffer, os);
                        }
                      }
                    else{ // Mute
                        // While muted, setting needFlush pushes exactly one chunk, and the flag is
                        // cleared here.
                        if(readSize > 0 && needFlush) {
                            sendVoice(readSize, outBuffer, buffer, os);
                            needFlush = false;
                        }
                    }
                   try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                }
                
                if(os != null){
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                
                Log.d("bamboo","Recorder finished");
                dispose();
                
            }
            
            private void sendVoice(int readSize, byte[] outBuffer, byte[] buffer, OutputStream os){
                // Each 16-bit sample takes 2 bytes in buffer and one byte in outBuffer, so
                // readSize bytes give readSize / 2 samples. For example, reading 3200 bytes writes
                // the header audio,1600 and then 1600 bytes.
                TConversionTool.pcm162ulaw(buffer, 0, outBuffer, 0, readSize / 2, false);
                String hd = "audio," + readSize / 2 + "\r\n";
                try {
                    os.write(hd.getBytes());
                    os.write(outBuffer, 0, readSize / 2);
                    os.write("\r\n".getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        streamThread.start();
    }
    
    private boolean connectSocket(String ip, String port){
        int attempts = 0;
        int MAX_ATTEMPTS = 10;
        // Makes up to 10 attempts, each with a 10 s connect timeout and a 3 s pause, so a host
        // that never answers is given up after about 130 s. Calling stop ends the retries early.
        while(attempts < MAX_ATTEMPTS && !isTerminate){
            if (socket == null) {
                socket = new Socket();
                // The port must parse as a decimal int; otherwise parseInt throws
                // NumberFormatException, which is not caught here.
                SocketAddress isa = new InetSocketAddress(ip, Integer.parseInt(port));
                try {
                    socket.connect(isa, 10000);
                } catch (IOException e) {
                    e.printStackTrace();
                    // a failed socket cannot be reused, so retry with a new one
                    socket = null;
                }
            }
            if (socket != null && socket.isConnected()) {
                Log.d("bamboo", "socket is connected");
                return true;
            } else {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                attempts++;
                continue;
            }
        }
        return false;
    }
    
    /**
     * Runs only on the streaming thread when it ends after connecting.
     */
    private void dispose(){
        // The recorder is null when its constructor threw, so it is checked before release.
        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }
    
    public void stop(){
        // Only sets the flag. The thread notices it after its current read and pause, then closes
        // the stream and calls dispose.
        isTerminate = true;
    }

}
