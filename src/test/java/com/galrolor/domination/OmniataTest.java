/*
 * Drives the game's analytics batching end to end under Robolectric. Each test builds
 * MainActivity, takes its Omniata and points it at a prefix URL, then queues string events. It
 * checks results by what the send thread logs under CJK_Unity, what the stub server prints to
 * standard out, what a local HTTP server receives, or what a pause writes to the Analysis files.
 * The tests expect a package to form at the thirtieth event and to be sent only once a uid is set.
 * They also expect a refused package to be sent again. Because the queue is shared across the
 * process, the @After pause saves leftovers so they cannot leak into the next test.
 */
package com.galrolor.domination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.AppRunner;
import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's analytics batches. Omniata is one per process and each game start adds a send
 * thread polling each second, so every test leaves its thread's queue empty (sent, or saved by a
 * pause) for the tests after it.
 */
@RunWith(AppRunner.class)
public class OmniataTest {
    private ActivityController<MainActivity> controller;
    private Omniata omniata;

    @Before
    public void startGame() {
        Host.server();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        omniata = controller.get().GetOmniata();
        // Every request goes under this prefix. The first test expects the stub server to print
        // the host and the /snc/v1/clientTool/analyticsLogPost path beneath it, and the refusal
        // test swaps in a prefix the stub does not answer.
        omniata.SetPrefixURLString("http://api.example/");
    }

    @After
    public void emptyTheQueue() {
        // Pausing writes any queued package or loose events to the Analysis files rather than
        // leaving them for the next test's send thread, as the uid-less test's pause assertions
        // show.
        controller.pause();
    }

    /**
     * Queues one event named e<i> for each i in [from, to). For example, events(2, 29) adds 27
     * events, e2 through e28.
     */
    private void events(int from, int to) {
        for (int i = from; i < to; i++) {
            omniata.GetOneAnalysisEvent("e" + i);
        }
    }

    /** What the send thread logged while keying a package: "orgin=<time>" then "md5=<key>". */
    private static int sends() {
        // Each send logs two lines, so two log lines count as one package. A lone line from a send
        // still in progress is dropped by the integer division.
        return Host.logs("CJK_Unity").size() / 2;
    }

    private static String format(long time) {
        // Uses the same millisecond pattern and default zone as the orgin= lines. Every field is
        // fixed width, so comparing the strings orders them the same way as the times.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }

    private File saved(String name) {
        // The Analysis folder under the app's external files dir, where a pause saves the queue.
        // The tests read batched packages from analysis2.txt and loose events from analysis1.txt.
        return new File(controller.get().getExternalFilesDir("Analysis"), name);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(saved(name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void thirtyEventsAreSentOnceKeyedWithTheirTime() throws Exception {
        // The uid is set first because, as the uid-less test shows, nothing is sent without one.
        omniata.SetUID(700001);
        long first = System.currentTimeMillis();
        // These two events hold a space, a plus and an ampersand, which a form-encoded body must
        // escape. The printed analytics line below expects them back unchanged.
        omniata.GetOneAnalysisEvent("+5 gold");
        omniata.GetOneAnalysisEvent("sword&shield");
        events(2, 29);
        long last = System.currentTimeMillis();
        // This makes 29 events so far. Waiting 1.5 s spans at least one poll of the send thread,
        // and no send is expected before the thirtieth event.
        Thread.sleep(1500);
        assertEquals(0, sends());

        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard out is captured because the stub server prints the host and path it was sent
        // and the analytics array it decoded.
        System.setOut(new PrintStream(seen, true));
        try {
            events(29, 30);
            // The thirtieth event completes the package, and one keyed send follows.
            assertTrue(Host.until(() -> sends() == 1));
            // The extra 2.5 s give the send thread two more polls, to show the package is not sent
            // a second time.
            Thread.sleep(2500);
        } finally {
            System.setOut(out);
        }
        assertEquals(1, sends());
        assertTrue(seen.toString().contains("stub server: api.example /snc/v1/clientTool/analyticsLogPost"));
        assertTrue(seen.toString().contains("analytics: [\"+5 gold\",\"sword&shield\",\"e2\""));
        // The first log line is orgin=<time>. Its time must lie between the clock read before the
        // first event and the one read before the thirtieth. So the package's time is fixed while
        // its first events are queued, not when it is completed or sent.
        String time = Host.logs("CJK_Unity").get(0).substring("orgin=".length());
        assertTrue(time.compareTo(format(first)) >= 0 && time.compareTo(format(last)) <= 0);
    }

    @Test
    public void aPackageTheServerRefusesIsSentAgain() throws Exception {
        // The stub has nothing under this prefix, so each send is refused.
        omniata.SetPrefixURLString("http://api.example/missing/");
        omniata.SetUID(700001);
        events(0, 30);
        // A second keyed send of the same thirty events shows the refused package stayed queued
        // and was tried again.
        assertTrue(Host.until(() -> sends() >= 2));
    }

    @Test
    public void aPackageQueuedWhileAnotherIsSentIsNotTakenForIt() throws Exception {
        // Bodies are added from the server's pool threads and read on the test thread, hence a
        // copy-on-write list.
        List<String> posts = new CopyOnWriteArrayList<>();
        // The handler holds every answer on this latch, so the first package is still in flight
        // while the test pauses and queues more. The 10 s bound stops a stuck handler from
        // blocking forever.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // prefix.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is URL-decoded so that the check for "e30" can match the JSON text inside
            // it.
            posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = "{\"status_code\":200}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool lets the second request be handled while the first handler still waits on
        // the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            omniata.SetPrefixURLString("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            omniata.SetUID(700001);
            events(0, 30);
            assertTrue(Host.until(() -> posts.size() == 1));
            // while the first package is on its way, a pause saves it and a new one is queued
            controller.pause();
            events(30, 60);
            // Releasing the first answer only now means its success arrives after the new package
            // was queued. The second post must then carry e30, so that success removed only the
            // package actually sent.
            answer.countDown();
            assertTrue(Host.until(() -> posts.size() == 2));
            assertTrue(posts.get(1).contains("\"e30\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutUidNothingIsSentAndAPauseKeepsTheQueueForTheResume() throws Exception {
        // This JSON-like text holds quotes and non-ASCII characters. It checks that saving and
        // loading keep an event string whole.
        String guild = "{\"guild\":\"龙之谷\",\"note\":\"café\"}";
        omniata.GetOneAnalysisEvent(guild);
        events(1, 34);
        // That makes 35 events: the guild, e1 to e33, then the guild again. Thirty form one
        // package and five stay loose.
        omniata.GetOneAnalysisEvent(guild);
        // No uid is set in this test, so even a full package is not sent.
        Thread.sleep(1500);
        assertEquals(0, sends());

        // The pause writes the packages to analysis2.txt as a JSON array of serialized package
        // strings, and the five loose events to analysis1.txt as one object with its own time.
        controller.pause();
        String queue = read("analysis2.txt");
        String unbatched = read("analysis1.txt");
        JSONArray packages = new JSONArray(queue);
        assertEquals(1, packages.length());
        JSONObject batch = new JSONObject(packages.getString(0));
        assertEquals(guild, batch.getJSONArray("message").getString(0));
        assertEquals(30, batch.getJSONArray("message").length());
        JSONObject rest = new JSONObject(unbatched);
        // The loose events keep queue order, and the second guild is kept as a quoted JSON string.
        assertEquals("[\"e30\",\"e31\",\"e32\",\"e33\"," + JSONObject.quote(guild) + "]", rest.getJSONArray("message").toString());

        controller.resume();
        // Resume reads both files back and deletes them.
        assertFalse(saved("analysis1.txt").exists() || saved("analysis2.txt").exists());
        controller.pause();
        // Pausing again must write the same text, so a resume and pause round trip loses no event
        // and keeps each saved time.
        assertEquals(queue, read("analysis2.txt"));
        assertEquals(unbatched, read("analysis1.txt"));
        controller.resume();
        // Events e35 to e59 add 25 to the five restored loose events, completing a second package.
        // Setting the uid then lets both packages go.
        events(35, 60);
        omniata.SetUID(700001);
        assertTrue(Host.until(() -> sends() == 2));
        // Each sent package is keyed with the time saved for it. The second uses the loose group's
        // saved time, even though most of its events came later.
        assertTrue(Host.logged("CJK_Unity", "orgin=" + format(batch.getLong("time"))));
        assertTrue(Host.logged("CJK_Unity", "orgin=" + format(rest.getLong("time"))));
    }

    @Test
    public void packageFormsKeepTimeOfflineAndSendUidAndKeyOnline() throws Exception {
        // Builds a package by hand to check its two serialized forms without going through the
        // send thread.
        OmniateSendPackage one = new OmniateSendPackage();
        one.SetData(new LinkedList<>(Arrays.asList("a", "b")));
        one.SetTime(1500000000123L);
        // Passing true gives the offline form written on pause. It keeps the raw time and leaves
        // out uid and key.
        JSONObject offline = new JSONObject(one.Serialize(true, 7));
        assertEquals(1500000000123L, offline.getLong("time"));
        assertFalse(offline.has("uid") || offline.has("key"));

        // The key depends on the default zone, so the zone is pinned to UTC+8 here. It is restored
        // in finally so later tests see the usual zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        JSONObject online;
        try {
            // Passing false gives the online form. Here uid is the second argument, time is
            // dropped, and key is the MD5 of the time formatted with the millisecond pattern in
            // the default zone.
            online = new JSONObject(one.Serialize(false, 7));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals(7, online.getInt("uid"));
        assertFalse(online.has("time"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("2017-07-14 10:40:00.123".getBytes());
        // The literal is 1500000000123 ms written in UTC+8 with that pattern. Formatting the
        // positive BigInteger with %032x gives 32 lowercase hex digits with leading zeros kept.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), online.getString("key"));
        assertEquals("[\"a\",\"b\"]", online.getJSONArray("message").toString());

        OmniateSendPackage back = new OmniateSendPackage();
        back.messageQueue.add("z");
        // A message already queued stays in front. Deserialize restores the time and appends the
        // saved messages after it, giving z, a, b.
        back.Deserialize(offline.toString());
        assertEquals(1500000000123L, back.GetTime());
        assertEquals(Arrays.asList("z", "a", "b"), back.messageQueue);
    }
}
