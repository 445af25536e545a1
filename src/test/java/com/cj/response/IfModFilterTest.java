/*
 * Starts one embedded Jetty server before the tests and sends real HTTP GET requests, with or
 * without an If-Modified-Since header, checking each reply's status, headers and body. The root
 * holds the webapp built from the project's web.xml, and three more contexts run an IfModFilter
 * with no servlet behind it, so any request the filter lets through ends in 404 there. Each
 * context gets its own a.html, stamped 750 ms after the shared time field. The date method turns
 * an offset from that time into a header value, and the get method builds the connection.
 */
package com.cj.response;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Scanner;

import javax.servlet.FilterConfig;

import org.eclipse.jetty.http.DateGenerator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The project's web.xml at "/", and more filters in contexts under their own paths with no file
 * servlet, where only the filter answers 304.
 */
public class IfModFilterTest {
    /**
     * Port 0 lets Jetty bind any free port, and get reads the real port from the first connector.
     */
    private static Server server = new Server(0);
    private static ContextHandlerCollection contexts = new ContextHandlerCollection();
    /**
     * Temporary document root shared by every context, with each filter context's file in a
     * subdirectory named after its path.
     */
    private static File dir;
    // whole seconds, as in an HTTP date; the files are 750 ms later
    private static long time = (System.currentTimeMillis() / 1000 - 60) * 1000;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("ifmod").toFile();
        WebAppContext webapp = new WebAppContext(dir.getPath(), "/");
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        contexts.addHandler(webapp);
        // The empty path only writes dir/a.html for the webapp and adds no handler, because
        // web.xml supplies the filter there.
        context("", null, null);
        context("/neg", new IfModFilter(), "-5");
        context("/nan", new IfModFilter(), "x");
        // a container that hands the config over through setFilterConfig alone
        context("/set", new IfModFilter() {
            public void init(FilterConfig config) {
                setFilterConfig(config);
            }
        }, null);
        server.setHandler(contexts);
        server.start();
    }

    private static void context(String path, IfModFilter filter, String delay) throws IOException {
        File f = new File(dir, path + "/a.html");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "page".getBytes());
        // For a time of T whole seconds, the file carries T plus 750 ms, which an HTTP date,
        // counted in whole seconds, shows as T.
        f.setLastModified(time + 750);
        if (filter != null) {
            // This constructor registers the handler in contexts, so this must happen before
            // server.start.
            ServletContextHandler context = new ServletContextHandler(contexts, path);
            // The resource base is the subdirectory, so /neg/a.html maps to dir/neg/a.html.
            context.setResourceBase(f.getParent());
            FilterHolder holder = new FilterHolder(filter);
            holder.setInitParameter("delay", delay);
            context.addFilter(holder, "/*", null);
        }
    }

    private static String date(long seconds) {
        // For example, date(-3) is three seconds before time, and 3.75 s before the file's stamp.
        return DateGenerator.formatDate(time + seconds * 1000);
    }

    private static HttpURLConnection get(String path, String since) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (since != null) c.setRequestProperty("If-Modified-Since", since);
        return c;
    }

    private static void assertNotModified(HttpURLConnection c) throws IOException {
        assertEquals(304, c.getResponseCode());
        // A 304 reply has no body: a length header of 0 and an input stream already at its end.
        assertEquals("0", c.getHeaderField("Content-Length"));
        assertEquals(-1, c.getInputStream().read());
    }

    @Test
    public void unchangedFileGets304WithinDelay() throws IOException {
        assertNotModified(get("/a.html", date(0)));
        // 3 s older than the file: Jetty's file servlet alone would answer 200
        HttpURLConnection c = get("/a.html", date(-3));
        assertNotModified(c);
        // Last-Modified drops the 750 ms, so it equals time exactly.
        assertEquals(time, c.getLastModified());
        // a server whose default locale is not English
        Locale.setDefault(Locale.GERMANY);
        // The header date is in English, so parsing it must not depend on the default locale, and
        // the finally block puts US back for the other tests.
        try {
            assertNotModified(get("/a.html", date(-3)));
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void changedFilePassesOn() throws IOException {
        // An hour-old date and a missing header must both reach the file servlet and return the
        // full page.
        for (String since : new String[] {date(-3600), null}) {
            HttpURLConnection c = get("/a.html", since);
            assertEquals(200, c.getResponseCode());
            assertEquals(time, c.getLastModified());
            assertEquals("page", new Scanner(c.getInputStream()).next());
        }
    }

    @Test
    public void badDateAndMissingFilePassOn() throws IOException {
        // the chain runs, and Jetty's file servlet rejects the date
        assertEquals(400, get("/a.html", "yesterday").getResponseCode());
        assertEquals(404, get("/missing.html", date(0)).getResponseCode());
    }

    @Test
    public void badDelayCountsAsZero() throws IOException {
        // A delay of -5 or a non-number still lets an exact match through as 304.
        assertNotModified(get("/neg/a.html", date(0)));
        assertNotModified(get("/nan/a.html", date(0)));
        // With the delay counted as zero, the 3 s gap no longer passes, so the filter hands the
        // request on, and this context has no servlet, hence 404.
        assertEquals(404, get("/nan/a.html", date(-3)).getResponseCode());
    }

    @Test
    public void setFilterConfigAfterAnotherInit() throws IOException {
        // The overriding init calls only setFilterConfig, so this 304 shows the filter still works
        // when the config reaches it that way.
        assertNotModified(get("/set/a.html", date(0)));
    }
}
