// Stand-in for com.czt.mp3recorder.DataEncodeThread, the MP3 recorder library's encoder thread
// (util.LameUtil hands the encoding on to de.sciss:jump3r). PCM buffers given to addTask are
// encoded in order on this thread and appended to the MP3 file; sendStopMessage encodes what is
// queued, flushes the encoder, closes the file and frees the encoder. The callback hears
// onEncodeStart when the thread starts and onEncodeFinish once the file is complete.
package com.czt.mp3recorder;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class DataEncodeThread extends Thread {

    public interface DataEncodeCallBack {
        void onEncodeStart();

        void onEncodeFinish();
    }

    private static class Task {
        final short[] rawData;
        final int readSize;

        Task(short[] rawData, int readSize) {
            this.rawData = rawData;
            this.readSize = readSize;
        }
    }

    private static final Task STOP = new Task(new short[0], 0);
    private static final Task PROCESS = new Task(new short[0], 0);

    private final FileOutputStream os;
    private final byte[] mp3Buffer;
    private final DataEncodeCallBack callBack;
    private final LinkedBlockingQueue<Task> tasks = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Task> signals = new LinkedBlockingQueue<>();
    private volatile boolean stopped;

    /**
     * @param file       the MP3 file, created or emptied here
     * @param bufferSize the most samples one task carries; sizes the MP3 buffer as LAME asks
     *                   (1.25 times the samples plus 7200 bytes)
     */
    public DataEncodeThread(File file, int bufferSize, DataEncodeCallBack callBack) throws FileNotFoundException {
        super("DataEncodeThread");
        this.os = new FileOutputStream(file);
        this.mp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];
        this.callBack = callBack;
    }

    /** Queues a PCM buffer; a buffer that comes after sendStopMessage is dropped. */
    public void addTask(short[] rawData, int readSize) {
        if (!stopped) {
            tasks.add(new Task(rawData, readSize));
        }
    }

    /** Asks the thread to encode the queued buffers. */
    public void processData() {
        signals.add(PROCESS);
    }

    /** Asks the thread to encode what is queued and complete the file. */
    public void sendStopMessage() {
        stopped = true;
        signals.add(STOP);
    }

    @Override
    public void run() {
        if (callBack != null) {
            callBack.onEncodeStart();
        }
        try {
            while (signals.take() != STOP) {
                encodeQueued();
            }
            encodeQueued();
            int flushed = LameUtil.flush(mp3Buffer);
            if (flushed > 0) {
                os.write(mp3Buffer, 0, flushed);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LameUtil.close();
        }
        if (callBack != null) {
            callBack.onEncodeFinish();
        }
    }

    private void encodeQueued() throws IOException {
        Task task;
        while ((task = tasks.poll()) != null) {
            int encoded = LameUtil.encode(task.rawData, task.rawData, task.readSize, mp3Buffer);
            if (encoded > 0) {
                os.write(mp3Buffer, 0, encoded);
            }
        }
    }
}
