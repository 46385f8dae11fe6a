/*
 * Checks YuvModule.fetch against a local HTTP server that answers byte-range requests from three
 * 4x4 frames. serve starts the server before each test and stop shuts it down after. fetch and
 * rejection call the module through YuvExample's helpers and unwrap either the resolved value or
 * the rejection cause. The tests check the written frame, that an existing file skips the request,
 * and that each failure leaves no file behind.
 */
package com.mivevik.react.module.yuv;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YuvModuleTest {

    /**
     * Bytes in one 4x4 frame at two bytes per pixel, as yuv422 uses: 32.
     */
    private static final int FRAME = 4 * 4 * 2;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Three 4x4 frames: the first is blank, the others hold data.
    private final byte[] frames = new byte[3 * FRAME];
    /**
     * Counts the requests the handler receives, so a test can prove that none was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        // Each byte from FRAME on holds its own index cut to a byte, so frames 1 and 2 vary within
        // themselves. Frame 0 stays all zero, the blank case that YuvDataKit.isYuvDataError flags.
        for (int i = FRAME; i < frames.length; i++) {
            frames[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/frames.yuv", exchange -> {
            requests.incrementAndGet();
            // For a header like "bytes=32-63", substring(6) drops "bytes=", which leaves the start
            // and the inclusive end.
            String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
            int from = Integer.parseInt(range[0]);
            // The inclusive end becomes exclusive and is clamped to the data, so a range that runs
            // past the last frame gets a short body.
            int to = Math.min(Integer.parseInt(range[1]) + 1, frames.length);
            exchange.sendResponseHeaders(206, to - from);
            exchange.getResponseBody().write(frames, from, to - from);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Asks for a 4x4 yuv422 frame at byte offset begin and blocks until the promise settles; a
     * rejection surfaces as ExecutionException.
     */
    private Object fetch(String path, int begin, File pic) throws Exception {
        YuvExample.Result result = new YuvExample.Result();
        YuvExample.module("Yuv").fetch(url + path, begin, 4, 4, "yuv422", pic.getPath(), result);
        return result.await();
    }

    private Throwable rejection(String path, int begin, File pic) throws Exception {
        try {
            fetch(path, begin, pic);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        // Reached only when the promise resolved, which these tests count as a failure.
        throw new AssertionError("resolved");
    }

    @Test
    public void fetchWritesTheFrameAtBegin() throws Exception {
        File pic = new File(tmp.getRoot(), "new/frame.yuv");
        // Offset FRAME selects the second frame. The parent folder "new" doesn't exist beforehand,
        // and the resolved value is the pic path.
        assertEquals(pic.getPath(), fetch("/frames.yuv", FRAME, pic));
        assertArrayEquals(Arrays.copyOfRange(frames, FRAME, 2 * FRAME), Files.readAllBytes(pic.toPath()));
    }

    @Test
    public void existingPicResolvesWithoutRequest() throws Exception {
        File pic = tmp.newFile("frame.yuv");
        Files.write(pic.toPath(), new byte[] {7});
        assertEquals(pic.getPath(), fetch("/frames.yuv", FRAME, pic));
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(pic.toPath()));
        assertEquals(0, requests.get());
    }

    @Test
    public void failuresRejectWithoutWriting() throws Exception {
        File pic = new File(tmp.getRoot(), "frame.yuv");
        // Offset 0 is the all-zero blank frame.
        assertEquals("original data error", rejection("/frames.yuv", 0, pic).getMessage());
        assertFalse(pic.exists());
        // Offset 80 leaves only 16 of the data's 96 bytes, so only a partial frame can come back.
        rejection("/frames.yuv", 2 * FRAME + 16, pic);
        assertFalse(pic.exists());
        // An unregistered path gets the server's 404, and the rejection message carries that code.
        assertTrue(rejection("/missing", 0, pic).getMessage().contains("404"));
    }
}
