/*
 * Starts OrbiedgeJNI through the host and talks to it over a local TCP socket on port 17015.
 * Connection attempts repeat every 100 ms until one succeeds or 10 s have passed. Each
 * session_connect sends one XML request ended by a zero byte and reads one answer ended the same
 * way. capabilities1 is compared before and after the STOP_TRACES_COMMAND broadcast. After that,
 * stopService must close the open connection and free the port.
 */
package com.pridavex.dbj.OrbiedgeJNI;

import android.content.Context;
import android.content.Intent;

import com.pridavex.host.AndroidHost;
import com.pridavex.orbitrack.library.utils.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * OrbiedgeJNI as a started service: its native library runs the engine, whose API port 17015 answers; the
 * ORBIEDGE_COMMAND broadcast closes the engine's traces (reported in capabilities1 of a session_connect
 * answer); onDestroy stops the engine, which closes its sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbiedgeJNIAndroidTest {

    @Test
    public void runsTheEngineClosesItsTracesOnCommandAndStopsItOnDestroy() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost();
        context.startService(new Intent(context, OrbiedgeJNI.class));
        // pump creates the service whose start the context only recorded.
        host.pump();
        Socket socket = null;
        // The sleep is the loop's step, so each failed attempt waits 100 ms; the assertion fails
        // the test once the deadline has passed.
        for (long end = System.currentTimeMillis() + 10000; socket == null; AndroidHost.sleep(100)) {
            try {
                socket = new Socket("127.0.0.1", 17015);
            } catch (IOException e) {
                assertTrue("port 17015 never answered", System.currentTimeMillis() < end);
            }
        }
        try {
            // A 10 s read timeout makes a silent server fail the test instead of blocking it.
            socket.setSoTimeout(10000);
            assertEquals("04", sessionConnect(socket, 1).getAttribute("capabilities1"));

            // Sent to this package only; the pump lets the receiver run before the next request.
            context.sendBroadcast(new Intent(OrbiedgeJNI.STOP_TRACES_COMMAND).setPackage(context.getPackageName()));
            host.pump();
            assertEquals("00", sessionConnect(socket, 2).getAttribute("capabilities1"));

            context.stopService(new Intent(context, OrbiedgeJNI.class));
            host.pump();
            // A read of -1 means the server closed the connection once the service was destroyed.
            assertEquals(-1, socket.getInputStream().read());
            // and the engine is not started again
            AndroidHost.sleep(1000);
            // After a second, a new connection must be refused.
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", 17015).close());
        } finally {
            socket.close();
        }
    }

    /** Sends session_connect and returns the server element of the answer, after checking the answer. */
    private static Element sessionConnect(Socket socket, int rqid) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(("<oereq name=\"session_connect\" rqid=\"" + rqid + "\" ssid=\"0\"><client id=\"42\" wdog=\"0\"/></oereq>")
                .getBytes(StandardCharsets.UTF_8));
        // A zero byte ends the request frame.
        out.write(0);
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Reads until the zero terminator; -1 at end of stream also ends the loop.
        for (int b = in.read(); b > 0; b = in.read()) {
            frame.write(b);
        }
        Element answer = XMLUtil.elementFromString(frame.toString("UTF-8"));
        assertEquals("oeresp", answer.getTagName());
        // The answer echoes rqid, so the answers to requests 1 and 2 cannot be confused; rc 0 and
        // the client ref 42 are checked as well.
        assertEquals(String.valueOf(rqid), answer.getAttribute("rqid"));
        assertEquals("0", answer.getAttribute("rc"));
        assertEquals("42", ((Element) answer.getElementsByTagName("client").item(0)).getAttribute("ref"));
        return (Element) answer.getElementsByTagName("server").item(0);
    }
}
