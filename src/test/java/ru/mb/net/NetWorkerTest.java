/*
 * Runs a local HTTP server on a free port that records each request as "METHOD URI BODY" and
 * echoes it after "got". It answers 500 for /missing or while failuresLeft is positive, and 200
 * otherwise. The tests check how NetWorker.NetRequest encodes parameters and reports answers, that
 * a NetWorker thread ends after its callback, and that ManagerNetWorker retries or passes on
 * failures.
 */
package ru.mb.net;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.mb.net.url.ManagerNetWorker;
import ru.mb.net.url.NetWorker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class NetWorkerTest {
    private HttpServer server;
    /**
     * Filled by the server's handler thread and read by the tests to count requests.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Number of coming requests that must fail; each request decrements it, and only positive
     * values fail.
     */
    private final AtomicInteger failuresLeft = new AtomicInteger();
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[1024];
                // Reads the whole request body until the stream ends.
                for (int n; (n = in.read(buf)) > 0; )
                    body.write(buf, 0, n);
            }
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8");
            synchronized (requests) {
                requests.add(request);
            }
            // With failuresLeft at 1 the first request fails (1 > 0, now 0) and the second
            // succeeds (0, now -1).
            boolean fail = exchange.getRequestURI().getPath().equals("/missing") || failuresLeft.getAndDecrement() > 0;
            byte[] answer = ("got\n" + request).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once so each test gets its own server.
        server.stop(0);
    }

    private static List<NameValuePairApp> params() {
        // A Cyrillic value with a space checks UTF-8 percent encoding and '+' for spaces.
        return Arrays.asList(new NameValuePairApp("name", "Анна И"), new NameValuePairApp("n", "1"));
    }

    @Test
    public void getWithParametersAndPost() {
        AnswerNet get = NetWorker.NetRequest(RuntimeEnvironment.getApplication(), NetWorker.TypeRequest.GET, base + "/q", params());
        // Success gives code 3; the text is rejoined line by line with "\r\n", and GET puts
        // parameters in the query with a trailing "&", leaving the body empty.
        assertEquals(3, get.getCode());
        assertEquals("got\r\nGET /q?name=%D0%90%D0%BD%D0%BD%D0%B0+%D0%98&n=1& \r\n", get.getTxt());

        AnswerNet post = NetWorker.NetRequest(RuntimeEnvironment.getApplication(), NetWorker.TypeRequest.POST, base + "/p", params());
        assertEquals(3, post.getCode());
        // POST sends the same parameters as the body, without the trailing "&".
        assertEquals("got\r\nPOST /p name=%D0%90%D0%BD%D0%BD%D0%B0+%D0%98&n=1\r\n", post.getTxt());

        AnswerNet noValue = NetWorker.NetRequest(RuntimeEnvironment.getApplication(), NetWorker.TypeRequest.GET, base + "/q",
                Arrays.asList(new NameValuePairApp("name", null)));
        // A null value is sent as an empty one.
        assertEquals("got\r\nGET /q?name=& \r\n", noValue.getTxt());
    }

    @Test
    public void workerThreadEndsAfterItsAnswer() throws Exception {
        BlockingQueue<Thread> heard = new ArrayBlockingQueue<>(1);
        NetWorker worker = new NetWorker(RuntimeEnvironment.getApplication(), base + "/q", null);
        // The action records the thread it runs on, which is then checked to finish within five
        // seconds.
        worker.setAction(answer -> heard.add(Thread.currentThread()));
        worker.sendData(0);
        Thread thread = heard.poll(10, TimeUnit.SECONDS);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void answerOtherThan200GivesCodeOne() {
        AnswerNet answer = NetWorker.NetRequest(RuntimeEnvironment.getApplication(), NetWorker.TypeRequest.GET, base + "/missing", null);
        // A non-200 answer gives code 1 and empty text.
        assertEquals(1, answer.getCode());
        assertEquals("", answer.getTxt());
    }

    @Test
    public void managerRetriesAFailureBeforeTheActionHears() throws Exception {
        failuresLeft.set(1);
        BlockingQueue<Object[]> heard = new ArrayBlockingQueue<>(4);
        Object tag = new Object();
        ManagerNetWorker manager = new ManagerNetWorker(RuntimeEnvironment.getApplication(), base + "/r");
        // With repeats on, the one failed request is retried, and the action hears only the final
        // success with the same tag, after exactly two requests.
        manager.setRepeate(true);
        manager.setTypeRequest(NetWorker.TypeRequest.POST);
        manager.setParams(params());
        manager.setObject(tag);
        manager.setAction((answer, object) -> heard.add(new Object[]{answer, object}));
        manager.startWork();
        Object[] end = heard.poll(20, TimeUnit.SECONDS);
        assertEquals(3, ((AnswerNet) end[0]).getCode());
        assertSame(tag, end[1]);
        assertEquals(2, requests.size());
    }

    @Test
    public void managerWithoutRepeatsHandsTheFailureOn() throws Exception {
        BlockingQueue<AnswerNet> heard = new ArrayBlockingQueue<>(4);
        ManagerNetWorker manager = new ManagerNetWorker(RuntimeEnvironment.getApplication(), base + "/missing");
        manager.setAction((answer, object) -> heard.add(answer));
        manager.startWork();
        // Without repeats, the failure reaches the action after a single request.
        assertEquals(1, heard.poll(10, TimeUnit.SECONDS).getCode());
        assertEquals(1, requests.size());
    }
}
