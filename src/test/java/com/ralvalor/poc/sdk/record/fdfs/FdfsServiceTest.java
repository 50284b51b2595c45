/*
 * Runs FdfsService uploads against a local FileStoreServer that keeps stored files in a temporary
 * folder. setUp starts the store on port 0, points poc.fdfs.url at it and initializes the shared
 * thread pool. It then creates the service and uses its binder as IFdfsService, so uploads go
 * through the same interface a bound client would use. Results turns the upload callbacks into a
 * queue, which next() polls for up to 30 s. The tests cover an upload larger than one block,
 * stopping three uploads and resuming one by file id, error codes, repeated writes of a request
 * body, and a form request with no fields.
 */
package com.ralvalor.poc.sdk.record.fdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.record.http.HttpClientFactory;
import com.ralvalor.poc.sdk.record.http.IHttpClient;
import com.ralvalor.poc.sdk.record.http.UploadFileRequestBody;
import com.ralvalor.poc.stubs.fdfs.FileStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FdfsServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreServer store;
    private File storeDir;
    private IFdfsService fdfs;

    /** Collects the callback's results as "success:<fileId>" / "error:<code>". */
    private static class Results implements FdfsService.UploadCallback {
        /**
         * A blocking queue, since the callbacks may arrive on other threads.
         */
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        public void onProgress(long uploadId, long uploadSize, long totalSize) {
        }

        @Override
        public void onSuccess(long uploadId, String fileId) {
            results.add("success:" + fileId);
        }

        @Override
        public void onError(long uploadId, int code) {
            results.add("error:" + code);
        }

        /**
         * Fails with a message after 30 s without a result, instead of waiting forever.
         */
        String next() throws InterruptedException {
            String r = results.poll(30, TimeUnit.SECONDS);
            assertNotNull("no upload result", r);
            return r;
        }
    }

    @Before
    public void setUp() throws Exception {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        storeDir = tmp.newFolder("store");
        store = new FileStoreServer("poc-app", "poc-fdfs-secret", storeDir);
        store.start(0);
        System.setProperty("poc.fdfs.url", "http://127.0.0.1:" + store.getPort());
        // The pool is initialized before the service is created and asked to upload.
        ThreadPoolManager.getInstance().init();
        FdfsService service = new FdfsService();
        service.onCreate();
        fdfs = (IFdfsService) service.getBinder();
    }

    @After
    public void tearDown() {
        store.stop();
        System.clearProperty("poc.fdfs.url");
    }

    private File record(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same content for the same size; the file name also
        // carries the size.
        new Random(size).nextBytes(bytes);
        File file = tmp.newFile("record" + size + ".mp3");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void fileLargerThanOneBlockUploadsInChunksAndStoreHoldsSameBytes() throws Exception {
        // One block plus 300 000 bytes, so the file cannot be sent in a single chunk.
        File file = record((int) FdfsService.DEFAULT_BLOCK_SIZE + 300_000);
        Results cb = new Results();
        fdfs.upload(1L, file.getPath(), cb);

        String result = cb.next();
        assertTrue(result, result.startsWith("success:"));
        // The store names each stored file by its file id.
        File stored = store.getFile(result.substring("success:".length()));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.toPath()));
    }

    /** Stops its upload once a megabyte is sent. */
    private class Stopping extends Results {
        /**
         * Only the first progress report at or past 1 MiB (1 048 576 bytes) stops the upload; the
         * flag stops repeated stopUpload calls.
         */
        boolean stopped;

        @Override
        public void onProgress(long uploadId, long uploadSize, long totalSize) {
            if (!stopped && uploadSize >= 1024 * 1024) {
                stopped = true;
                fdfs.stopUpload(uploadId);
            }
        }
    }

    @Test
    public void stoppedUploadsGiveBackTheirSlotsAndOneResumesByFileId() throws Exception {
        File file = record((int) FdfsService.DEFAULT_BLOCK_SIZE + 300_000);
        List<Stopping> stopped = new ArrayList<>();
        // Three stopped uploads, as many as may run at once.
        for (int i = 1; i <= 3; i++) {
            Stopping upload = new Stopping();
            stopped.add(upload);
            // Upload ids 7, 8 and 9, all of the same file.
            fdfs.upload(6L + i, file.getPath(), upload);
            // The stopped chunk is still stored; the stop itself reports nothing.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            // Waits up to 30 s for the i-th stored file to appear, because the stop gives no
            // callback to wait on.
            while (storeDir.list().length < i && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
        }
        File[] held = storeDir.listFiles();
        assertEquals(3, held.length);
        // A stopped upload leaves a partial file, shorter than the source.
        assertTrue(held[0].length() < file.length());
        String fileId = held[0].getName();

        Results fourth = new Results();
        // The form that takes a file id continues that stored file. It can only start if the three
        // stopped uploads have given back their slots.
        fdfs.upload(10L, file.getPath(), fileId, fourth);

        assertEquals("success:" + fileId, fourth.next());
        // The resumed upload completes the existing file rather than adding a new one, so the
        // count stays at 3.
        assertEquals(3, storeDir.list().length);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(held[0].toPath()));
        for (Stopping upload : stopped) {
            // Stopped uploads report neither success nor error.
            assertTrue(upload.results.isEmpty());
        }
    }

    @Test
    public void emptyPathAndMissingFileGiveTheirErrorCodes() throws Exception {
        Results cb = new Results();
        // One Results object serves both uploads, since next() takes one result at a time.
        fdfs.upload(1L, "", cb);
        assertEquals("error:" + FdfsService.UPLOAD_E_PATH_EMPTY, cb.next());

        fdfs.upload(2L, new File(tmp.getRoot(), "missing.mp3").getPath(), cb);
        assertEquals("error:" + FdfsService.UPLOAD_E_FILE_NOT_EXISTS, cb.next());
    }

    @Test
    public void expiredLinkGivesTimeExceptionCode() throws Exception {
        // The store's clock runs past the ten minutes the signed link is good for.
        store.setClockSkewMillis(TimeUnit.MINUTES.toMillis(11));
        Results cb = new Results();
        fdfs.upload(3L, record(1000).getPath(), cb);

        assertEquals("error:" + Constants.CODE_UPLOAD_FILE_TIME_EXCEPTION, cb.next());
        // The rejected upload leaves nothing in the store.
        assertEquals(0, storeDir.list().length);
    }

    @Test
    public void uploadBodySendsExactlyItsBlockEachTimeItIsWritten() throws Exception {
        File file = record(100_000);
        byte[] block = Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 10, 1010);
        // Offset 10 and length 1000 cover bytes 10 to 1009, the same range as copyOfRange(10,
        // 1010).
        UploadFileRequestBody body = new UploadFileRequestBody(1, file, 10, 1000, null);
        // The second writeTo must start again at offset 10 and send the same 1000 bytes, not go on
        // from where the first write stopped.
        for (int attempt = 0; attempt < 2; attempt++) {
            Buffer sink = new Buffer();
            body.writeTo(sink);
            assertArrayEquals(block, sink.readByteArray());
        }
    }

    @Test
    public void formRequestWithoutFieldsIsSent() throws Exception {
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        // Null fields; the test only needs some callback, success or failure, to arrive within 30
        // s.
        HttpClientFactory.createHttpClient().execFormData("http://127.0.0.1:" + store.getPort() + "/form", null, null,
                new IHttpClient.Callback() {
                    @Override
                    public void onSuccess(int requestId, String response) {
                        codes.add(200);
                    }

                    @Override
                    public void onFailed(int requestId, int code, String msg) {
                        codes.add(code);
                    }
                });
        assertNotNull(codes.poll(30, TimeUnit.SECONDS));
    }
}
