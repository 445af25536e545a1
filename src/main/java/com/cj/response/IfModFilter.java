/*
 * Answers conditional GET requests for files that exist inside the web application. Each request's
 * context-relative URI is mapped to a real path. For a regular file, a Last-Modified header is
 * added from the file's timestamp. If the request carries If-Modified-Since and the file is no
 * newer than that date plus an optional tolerance, the filter replies 304 with an empty body
 * instead of calling the chain. config must be installed by init or setFilterConfig before
 * doFilter runs.
 */
package com.cj.response;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IfModFilter implements javax.servlet.Filter {
    private FilterConfig config;
    /**
     * Stays true until a config is installed, so setFilterConfig only takes effect when init has
     * not already run.
     */
    private boolean no_init = true;

    private final static String CPR = "(c) Sample Vendor mailto:info@vendor.example";
    private final static String VERSION = "ver. 1.2";
    private final static String DELAY = "delay";

    public IfModFilter() {
    }

    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        no_init = false;
        System.out.println("IF_MODIFIED_SINCE filter " + CPR + " " + VERSION);
    }

    public void destroy() {
        config = null;
    }

    public FilterConfig getFilterConfig() {
        return config;
    }

    /**
     * Takes the config only if init has not run on this instance.
     */
    public void setFilterConfig(FilterConfig config) {
        if (no_init) {
            no_init = false;
            this.config = config;
            System.out.println("IF_MODIFIED_SINCE filter " + CPR + " " + VERSION);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) response;
        HttpServletRequest req = (HttpServletRequest) request;
        // Removes the context path so getRealPath gets a path within the application; for example,
        // "/app/img/a.png" under context "/app" becomes "/img/a.png".
        String uri = req.getRequestURI().substring(req.getContextPath().length());
        // A null result, such as when the resource has no file on disk, skips all checks and the
        // request passes straight through.
        String filename = config.getServletContext().getRealPath(uri);

        if (filename != null) {
            File f = new File(filename);
            if (f.isFile()) {

                java.util.Date fdate = new java.util.Date(f.lastModified());
                // written in the HTTP date format so it can be parsed back below
                resp.addDateHeader("Last-Modified", fdate.getTime());

                String s = req.getHeader("if-modified-since");
                if (s != null) {
                    try {
                        // Mon, 20 Sep 2004 04:59:00 GMT
                        // std format for if-modified-since
                        java.text.SimpleDateFormat sdf_gmt =
                                new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(fdate);
                        // HTTP dates hold whole seconds, so milliseconds are cleared. Otherwise a
                        // file stamped 12:00:00.500 would always look newer than a header of
                        // 12:00:00.
                        calendar.set(Calendar.MILLISECOND, 0);
                        long modified_time = calendar.getTime().getTime();
                        long comparison_time = sdf_gmt.parse(s).getTime();

                        // The delay parameter is a tolerance in seconds. A non-numeric or negative
                        // value becomes 0. With delay 5 and a header of 12:00:00, a file changed
                        // at 12:00:04 still gets 304.
                        String delay = config.getInitParameter(DELAY);
                        long delayN = 0L;
                        if (delay !=null) {
                            try {
                                delayN = Long.parseLong(delay);
                            } catch (Exception e) {delayN=0L;}
                        }
                        if (delayN<0) delayN =0L;
                        delayN = delayN*1000L;
                        if (modified_time <= comparison_time + delayN) {
                            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                            resp.setContentLength(0);
                            return;
                        }
                    } catch (Exception e) {
                        //ignore, execute chain with no status reset
                    }
                }
            }
        }
        // Reached when there is no file, no header, an unparsable date, or a file newer than the
        // allowed window.
        chain.doFilter(req, resp);
    }
} //class
