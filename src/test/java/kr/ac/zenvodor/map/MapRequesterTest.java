/*
 * Checks how MapRequester answers a caller, using the responses AppTestSupport.useStandIn sets up.
 * Each test starts one request or image load and reads the single Message it posts to a
 * main-looper Handler. The checks cover what (the caller's code), arg1 (1 for a successful
 * request, 0 for the failures tested), arg2 (the HTTP status, 0 with no server, or the caller's
 * mark for images) and obj (the body text or a Bitmap). The handler and await share the replies
 * list, so a test must clear it before starting a second request.
 */
package kr.ac.zenvodor.map;

import static kr.ac.zenvodor.map.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.map.ui.MapRequester;

/** MapRequester's replies: success, a server's error body, no server, and images. */
@RunWith(RobolectricTestRunner.class)
public class MapRequesterTest {
    /**
     * Filled on the main looper by the handler below and read by await, which expects exactly one
     * entry per request.
     */
    private final ArrayList<Message> replies = new ArrayList<>();
    /**
     * Each message is copied before it is stored because the Looper recycles a Message after
     * dispatch, which would clear the fields the assertions read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> {
        Message copy = new Message();
        copy.copyFrom(m);
        replies.add(copy);
        return true;
    });

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIn();
    }

    private Message await() throws Exception {
        // Passes only when the count is exactly one, so each test's request must post a single
        // reply before the wait ends.
        waitFor("a reply", () -> replies.size() == 1);
        return replies.get(0);
    }

    @Test
    public void successCarriesTheDecodedBodyAndTheParams() throws Exception {
        new MapRequester().request(4101, Collections.singletonMap("search_word", "정문"), handler);
        Message reply = await();
        assertEquals(4101, reply.what);
        assertEquals(1, reply.arg1);
        assertEquals(200, reply.arg2);
        // The body is compared as text, so the test depends on the JSON key and value appearing in
        // exactly this form.
        assertTrue((String) reply.obj, ((String) reply.obj).contains("\"bus_station_name\":\"정문\""));
        // The request's params come back in the message's Bundle under the same keys.
        assertEquals("정문", reply.getData().getString("search_word"));
    }

    @Test
    public void serverErrorKeepsItsBodyAndStatus() throws Exception {
        // Request code 4105 reaches an address the server does not know, so its 404 status and
        // error body pass through unchanged.
        new MapRequester().request(4105, null, handler);
        Message reply = await();
        assertEquals(0, reply.arg1);
        assertEquals(404, reply.arg2);
        assertEquals("없는 주소: /api/report.action", reply.obj);
    }

    @Test
    public void statusWithoutABodyAnswersWithAnEmptyFailure() throws Exception {
        com.sun.net.httpserver.HttpServer server = AppTestSupport.answering(204, "");
        new MapRequester().request(4097, null, handler);
        Message reply = await();
        // The one-off server is stopped only after the reply has arrived.
        server.stop(0);
        assertEquals(0, reply.arg1);
        assertEquals(204, reply.arg2);
        assertEquals("", reply.obj);
    }

    @Test
    public void noServerStillAnswersWithAFailure() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection fails; the reply
        // then has arg2 0 and a null obj instead of an HTTP status.
        System.setProperty("campus.server", "http://127.0.0.1:1");
        new MapRequester().request(4097, null, handler);
        Message reply = await();
        assertEquals(0, reply.arg1);
        assertEquals(0, reply.arg2);
        assertNull(reply.obj);
    }

    @Test
    public void imagesArriveWithTheCallersMark() throws Exception {
        new MapRequester().loadImage(4098, MapUtils.apiUrl("/icons/map.png"), 7, handler);
        Message reply = await();
        assertEquals(7, reply.arg2);
        assertNotNull((Bitmap) reply.obj);
        // Emptied so that await's count of one applies to the second load.
        replies.clear();
        new MapRequester().loadImage(4098, MapUtils.apiUrl("/icons/none.gif"), 8, handler);
        reply = await();
        // An image that cannot be decoded still answers, with arg1 1 and a null Bitmap.
        assertEquals(1, reply.arg1);
        assertNull(reply.obj);
    }
}
