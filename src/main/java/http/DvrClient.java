/*
 * Connects to a DVR over HTTP and keeps one connection profile in static fields shared by every
 * caller. configure() stores host, port and credentials and clears both parsers. login() then
 * resolves the root redirect, reads the authentication challenge from /auth/login, builds a Basic,
 * Digest or X-Digest credential and requests /auth/login again so LoginParser captures the
 * session. Command methods run only while getThreadId() is non-null and append that id as
 * THREAD_ID. Most failures are recorded in ErrorState instead of thrown, so each step checks
 * hasError() before using a response, and authenticated requests retry over a raw socket when the
 * HttpConnection attempt records any error.
 */
package http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import org.bouncycastle.crypto.digests.MD5Digest;

import parser.DomeCommand;
import parser.LoginParser;
import parser.StatusTableParser;

import sys.ErrorState;

/**
 * Core HTTP client for the DVR. Handles authentication with detection of
 * Digest, Basic, and X-Digest schemes. Provides methods to log in, read
 * the configuration, and send control commands such as event switching,
 * playback, dome movement, and language selection.
 */
public final class DvrClient {

    // ── Connection-specific fields (set per connection) ────────────────────────

    /** Login username for this connection profile */
    private static String username = null;
    /** Login password for this connection profile */
    private static String password = null;
    /** DVR IP address or hostname */
    private static String host = null;
    /** DVR HTTP port */
    private static int port = 0;
    /** True once redirect has been resolved and login has succeeded */
    private static boolean sessionReady = false;

    // ── Authentication ─────────────────────────────────────────────────────────

    /** Authorization credential sent in the request header */
    private static String authorization = null;
    /** Detected auth scheme: 1 (Basic), 2 (Digest), or 3 (X-Digest) */
    private static int authScheme = 2;

    // ── Parsed payloads ────────────────────────────────────────────────────────

    /** Parser holding the current session state (thread id, dome ids, …) */
    private static LoginParser loginParser = new LoginParser();

    /** Configuration table parser */
    private static StatusTableParser configParser = new StatusTableParser();

    // ── Timestamps ─────────────────────────────────────────────────────────────

    /** Time of the earliest recording on the DVR */
    private static long startTime = 0;
    /** Time of the most recent recording on the DVR */
    private static long endTime = 0;

    // ── Concurrency guard ──────────────────────────────────────────────────────

    /** True while a dome command is executing */
    private static boolean busy = false;

    // =========================================================================
    //  Configuration
    // =========================================================================

    /** Set connection parameters (called before every new connection attempt). */
    public static void configure(String user, String pw, String addr, int portNumber) {
        // Every field is static, so this replaces the profile for all callers at once and discards
        // any parsed session and configuration from the previous connection.
        username = user;
        password = pw;
        host     = addr;
        port     = portNumber;
        loginParser.reset();
        configParser.reset();
        // Clearing this flag makes the next syncTimes() or login() run resolveRedirect() again,
        // which may overwrite host and port from the redirect body.
        sessionReady = false;
    }

    /**
     * Used only by the raw-socket paths, for the Host header and for the port check on a
     * SecurityException.
     */
    private static String getHost()      { return host; }
    private static int    getPort()      { return port; }

    /** Returns the base HTTP URL for the current connection: "http://host:port" */
    public static String getBaseUrl()   {
        return "http://" + host + ":" + port;
    }

    /** Returns the TCP socket URL for the current connection: "socket://host:port" */
    private static String getSocketUrl() {
        // The raw-socket methods open this address and then write the HTTP request text
        // themselves.
        return "socket://" + host + ":" + port;
    }

    // =========================================================================
    //  Public accessors
    // =========================================================================

    public static LoginParser       getLoginParser()  { return loginParser; }
    public static String            getThreadId()     {
        // Every command method checks this first, so without a logged-in session the command is
        // skipped and no error is recorded.
        return loginParser.isLoggedIn() ? loginParser.getDeviceId() : null;
    }
    public static StatusTableParser getConfigParser() { return configParser; }
    public static long              getStartTime()    { return startTime; }
    public static long              getEndTime()      { return endTime; }
    public static boolean           isBusy()          { return busy; }

    // =========================================================================
    //  Timestamps
    // =========================================================================

    /** Fetch the DVR's oldest and newest recording timestamps. */
    public static void syncTimes() {
        try {
            // This returns at once when sessionReady is set, so after a login only the time
            // request below is sent.
            resolveRedirect();

            // A failed redirect with port -1 leaves no usable port, so 80 is put in before the URL
            // is built.
            if (ErrorState.hasError() && port == -1) {
                port = 80;
            }
            // Redirect errors are cleared so that only the outcome of the time request decides
            // whether parsing runs.
            ErrorState.clearError();

            // httpGet sends no credential, and a status other than 200 throws out of it into the
            // catch below.
            String response = httpGet("/info.get?PBTime");
            if (!ErrorState.hasError()) {
                parseTimes(response);
            }
        } catch (Exception e) {
            // Any exception from the request or from parseTimes ends here, so a malformed response
            // leaves the times at their earlier values or only partly updated.
            ErrorState.reportError(68);
        }
    }

    // =========================================================================
    //  Post-login data fetches
    // =========================================================================

    /** Fetch and parse the DVR configuration. */
    public static void loadAuthConfig() {
        // The configuration parse needs the model id and total from the login response, so this
        // must run after login().
        if (getThreadId() != null) {
            try {
                // When both transports fail, the raw socket's error stays recorded and the parse
                // below is skipped.
                String response = requestWithFallback("/auth/config.get");
                if (!ErrorState.hasError()) {
                    configParser.parse(response, loginParser.getModelId(),
                                       loginParser.getTotalPps());
                }
            } catch (Exception e) {
                ErrorState.reportError(63);
            }
        }
    }

    /** Switch the displayed channel in continuous (live view) mode. */
    public static void setEvent(int channel) {
        if (getThreadId() != null) {
            try {
                // httpGet throws on a status other than 200, which the catch below records as 64.
                String response = httpGet("/event.set"
                        + "?Index=" + channel
                        + "&THREAD_ID=" + getThreadId());
                // httpGet returns null after recording a connection error, so this check keeps
                // isSuccess from being called with null.
                if (!ErrorState.hasError()) {
                    isSuccess(response);
                }
            } catch (Exception e) {
                ErrorState.reportError(64);
            }
        }
    }

    /**
     * Request playback to start at the given time.
     */
    public static void setPlaybackStart(long offsetSeconds) {
        if (getThreadId() != null) {
            try {
                // The value is sent unchanged, so 3600 gives
                // "/Playback.set?START&StartTime=3600&THREAD_ID=<id>".
                String response = httpGet("/Playback.set"
                        + "?START"
                        + "&StartTime=" + offsetSeconds
                        + "&THREAD_ID=" + getThreadId());
                if (!ErrorState.hasError()) {
                    isSuccess(response);
                }
            } catch (Exception e) {
                ErrorState.reportError(65);
            }
        }
    }

    /** Show a single playback channel. */
    public static void showChannel(int channel) {
        if (getThreadId() != null) {
            try {
                // The channel number becomes part of the parameter name, so channel 2 gives
                // "/showpbch.set?ch2=1&THREAD_ID=<id>".
                String response = httpGet("/showpbch.set"
                        + "?ch" + channel + "=1"
                        + "&THREAD_ID=" + getThreadId());
                if (!ErrorState.hasError()) {
                    isSuccess(response);
                }
            } catch (Exception e) {
                ErrorState.reportError(66);
            }
        }
    }

    /** Send bandwidth.set?LOW. */
    public static void setBandwidthLow() {
        if (getThreadId() != null) {
            try {
                // This uses the unauthenticated httpGet and therefore carries no Authorization
                // header.
                String response = httpGet("/bandwidth.set"
                        + "?LOW"
                        + "&THREAD_ID=" + getThreadId());
                if (!ErrorState.hasError()) {
                    isSuccess(response);
                }
            } catch (Exception e) {
                ErrorState.reportError(67);
            }
        }
    }

    /** Set the DVR client display language. */
    public static void setLanguage(int language) {
        if (getThreadId() != null) {
            try {
                // Paths under /auth go through requestWithFallback so that the credential built at
                // login is attached.
                String response = requestWithFallback("/auth/config.set"
                        + "?PCLanguage=" + language
                        + "&THREAD_ID=" + getThreadId());
                if (!ErrorState.hasError()) {
                    isSuccess(response);
                }
            } catch (Exception e) {
                ErrorState.reportError(69);
            }
        }
    }

    // =========================================================================
    //  auth/config.set
    // =========================================================================

    /**
     * Upload configuration to the DVR.
     *
     * @param params pre-built parameter string ending with "&" or empty string
     * @return true if the DVR accepted the upload
     */
    public static boolean applyConfig(String params) {
        if (getThreadId() != null) {
            try {
                // THREAD_ID is appended directly after params, so params must be empty or end with
                // "&": "A=1&" gives "/auth/config.set?A=1&THREAD_ID=<id>".
                String response = requestWithFallback("/auth/config.set"
                        + "?" + params
                        + "THREAD_ID=" + getThreadId());
                // A transport failure returns false and leaves its own error code recorded.
                if (ErrorState.hasError()) {
                    return false;
                }
                // The transport worked but the body lacks "Success", so code 72 is set through
                // setErrorCode instead of reportError.
                if (!isSuccess(response)) {
                    ErrorState.setErrorCode(72);
                    return false;
                }
                return true;
            } catch (Exception e) {
                ErrorState.reportError(70);
                return false;
            }
        }
        // Without a session this returns false and records no error.
        return false;
    }

    // =========================================================================
    //  Session control
    // =========================================================================

    /**
     * Force-kick and discard the current session (synchronous).
     */
    public static void forceKick() {
        if (getThreadId() != null) {
            try {
                // This blocks the caller until the DVR answers.
                httpGet("/Forcekick.set"
                        + "?ITSELF"
                        + "&THREAD_ID=" + getThreadId());
                // The reset runs only after the request returns, so an exception thrown by httpGet
                // leaves the session state in place.
                loginParser.reset();
            } catch (Exception e) {
                ErrorState.reportError(62);
            }
        }
    }

    /**
     * Discards the current session at once and sends the force-kick for the
     * previous thread id on a background thread.
     */
    public static void forceKickAsync() {
        // Capture current state before spawning the thread
        final String threadId = getThreadId();
        // Invalidate the session; the kick is sent in the background
        loginParser.reset();
        // The background request uses the id captured earlier, so it does not depend on the
        // session state after the reset. Any failure is recorded in ErrorState from this thread,
        // whenever it happens.
        Thread t = new Thread(new Thread() {
            public void run() {
                // When there was no session, the thread ends without sending anything.
                if (threadId != null) {
                    try {
                        DvrClient.httpGet("/Forcekick.set"
                                + "?ITSELF"
                                + "&THREAD_ID=" + threadId);
                    } catch (Exception e) {
                        ErrorState.reportError(62);
                    }
                }
            }
        });
        // The caller returns without waiting for the kick to be sent.
        t.start();
    }

    // =========================================================================
    //  dome.set
    // =========================================================================

    /**
     * Send a dome control command.
     *
     * After a non-STOP command the method automatically sends a STOP to halt the
     * PTZ movement.
     *
     * @param channel     channel index
     * @param cmdType     dome command type
     * @param speedOrPos  value sent as PERCENTAGE; 0 = omit
     */
    public static void setDome(final int channel, int cmdType, int speedOrPos) {
        if (getThreadId() != null) {
            // The protocol and dome id for each channel come from the login response held by
            // loginParser.
            int    protocol = loginParser.getDomeProtocol(channel);
            int    domeId   = loginParser.getDomeId(channel);
            String cmd      = DomeCommand.getDomeCommand(cmdType);

            // For example, command word "X", channel 1, dome id 2, protocol 3 and value 50 give
            // "X&CH=1&DOME_ID=2&DOME_PROTOCOL=3&PERCENTAGE=50".
            String params = cmd
                    + "&CH="           + channel
                    + "&DOME_ID="      + domeId
                    + "&DOME_PROTOCOL="+ protocol;

            // Zero means "omit", so a value of zero cannot be sent as PERCENTAGE.
            if (speedOrPos != 0) {
                params = params + "&PERCENTAGE=" + speedOrPos;
            }

            // The anonymous class below needs a final copy of the built string.
            final String command = params;

            // The request and the one-second wait run on a background thread, so the caller is
            // never blocked.
            Thread t = new Thread(new Thread() {
                public void run() {
                    // A command that arrives while another is running is dropped, not queued.
                    if (!busy) {
                        busy = true;
                        try {
                            // The thread id is read when the request is sent, not when setDome was
                            // called.
                            DvrClient.httpGet("/dome.set"
                                    + "?" + command + "&THREAD_ID=" + DvrClient.getThreadId());

                            // After any non-stop command, send STOP to halt PTZ movement
                            if (!command.startsWith("STOP")) {
                                try {
                                    // Movement is allowed for about one second before the STOP is
                                    // sent.
                                    Thread.sleep(1000);
                                } catch (Exception e) {}

                                // The stop keeps everything from "&CH=" on and replaces only the
                                // command word, so
                                // "X&CH=1&DOME_ID=2&DOME_PROTOCOL=3&PERCENTAGE=50" becomes
                                // "STOP&CH=1&DOME_ID=2&DOME_PROTOCOL=3&PERCENTAGE=50".
                                int    start    = command.indexOf("&CH=");
                                String stopCmd  = "STOP"
                                        + command.substring(start, command.length());
                                DvrClient.httpGet("/dome.set"
                                        + "?" + stopCmd + "&THREAD_ID=" + DvrClient.getThreadId());
                            }
                        } catch (Exception e) {
                            // If the first request fails, the STOP is not sent, and either failure
                            // is recorded as 71.
                            ErrorState.reportError(71);
                        }
                        // The flag is cleared after the catch, so a caught exception does not
                        // leave later commands blocked.
                        busy = false;
                    }
                }
            });
            t.start();
        }
    }

    /** Runs forceKick() on a background thread. */
    public static void forceKickOnThread() {
        // Unlike forceKickAsync, the session is reset only after the request returns on the
        // background thread, and only if it does not throw.
        new Thread(new Runnable() {
            public void run() {
                DvrClient.forceKick();
            }
        }).start();
    }

    // =========================================================================
    //  Response parsers
    // =========================================================================

    private static boolean isSuccess(String response) {
        // This is a case-sensitive search anywhere in the text, so "Success" in a header or in any
        // other part of the response also counts.
        int idx = response.indexOf("Success");
        if (idx != -1) {
            return true;
        }
        return false;
    }

    /**
     * Reads two numbers from the response: each starts one character past the "=" of its marker
     * and runs up to the next "]". A missing marker leaves start or end null, so the following
     * indexOf throws and syncTimes records 68.
     */
    private static void parseTimes(String response) {
        String start      = null;
        String end        = null;
        int    startIndex = 0;

        startIndex = response.indexOf("StartTime=");
        if (startIndex != -1) {
            // For input "StartTime=[100]", reading begins at "1", endIndex is 3 and startTime
            // becomes 100.
            start = response.substring(startIndex + 11, response.length());
        }
        int endIndex = start.indexOf("]");
        if (endIndex != -1) {
            // Non-digit text before the "]" makes parseLong throw NumberFormatException, which
            // syncTimes catches.
            startTime = Long.parseLong(start.substring(0, endIndex));
        }

        startIndex = response.indexOf("EndTime=");
        if (startIndex != -1) {
            // With the same layout, "EndTime=[200]" gives endTime 200.
            end = response.substring(startIndex + 9, response.length());
        }
        endIndex = end.indexOf("]");
        if (endIndex != -1) {
            endTime = Long.parseLong(end.substring(0, endIndex));
        }
    }

    // =========================================================================
    //  Low-level HTTP GET (no auth — for unauthenticated endpoints)
    // =========================================================================

    public static String httpGet(String path) throws Exception {
        // Returns the body of a 200 response, or null after recording code 11 when the host cannot
        // be reached. Other exceptions, including the non-200 IOException below, go to the caller.
        InputStream   in           = null;
        HttpConnection connection  = null;
        StringBuffer  sb           = null;
        int           ch;
        long          len          = 0;
        String        response     = null;

        try {
            connection = (HttpConnection) Connector.open(getBaseUrl() + path);
            int code = connection.getResponseCode();
            if (code == HttpConnection.HTTP_OK) {
                in  = connection.openInputStream();
                // getLength is -1 when the length is unknown, so the buffer is then left at its
                // default size.
                len = connection.getLength();
                if (len > 0) {
                    sb = new StringBuffer((int) len);
                } else {
                    sb = new StringBuffer();
                }
                // Each byte becomes one char, so multi-byte text is not decoded.
                while ((ch = in.read()) != -1) {
                    sb.append((char) ch);
                }
                response = sb.toString();
                sb       = null;
            } else {
                // The connection is closed here because the throw skips the close further down.
                connection.close();
                throw new IOException("HTTP response code: " + code);
            }
        } catch (ConnectionNotFoundException e) {
            ErrorState.reportError(11);
        }

        // Closing errors are recorded as 52 but do not change the returned response.
        try {
            if (in != null) in.close();
            if (connection != null) connection.close();
        } catch (IOException se) {
            ErrorState.reportError(52);
        }
        return response;
    }

    // =========================================================================
    //  GET with HTTP-first / raw-socket-fallback strategy
    // =========================================================================

    /**
     * Try a standard {@code HttpConnection} GET first; if it reports any
     * error, fall back to a raw-socket request.
     */
    private static String requestWithFallback(String path) {
        // Any recorded error from the HttpConnection attempt, including a 401 (21), leads to the
        // raw-socket retry. An error recorded before this call also counts, so callers clear it
        // first.
        String response = httpGetWithAuth(path);
        if (ErrorState.hasError()) {
            ErrorState.clearError();
            // HTTP endpoint returned an error — try raw socket
            response = rawSocketGet(path);
        }
        return response;
    }

    // =========================================================================
    //  Authenticated HTTP GET (HttpConnection — preferred transport)
    // =========================================================================

    private static String httpGetWithAuth(String path) {
        // Same request as httpGet plus the Authorization header; every exception is caught here,
        // so the caller sees only null and an ErrorState code.
        InputStream   in           = null;
        HttpConnection connection  = null;
        StringBuffer  sb           = null;
        int           ch;
        String        response     = null;

        try {
            connection = (HttpConnection) Connector.open(getBaseUrl() + path);

            // With no credential built yet, the request is sent without an authorization header.
            if (authorization != null) {
                if (authScheme == 1) {
                    connection.setRequestProperty("Authorization", "Basic " + authorization);
                } else if (authScheme == 2) {
                    connection.setRequestProperty("Authorization", "Digest " + authorization);
                } else if (authScheme == 3) {
                    // Scheme 3 uses a differently named header, X-Authorization, on this
                    // transport.
                    connection.setRequestProperty("X-Authorization", "X-Digest " + authorization);
                }
            }
            int code = connection.getResponseCode();
            if (code == HttpConnection.HTTP_OK) {
                in  = connection.openInputStream();
                long len = connection.getLength();
                if (len > 0) {
                    sb = new StringBuffer((int) len);
                } else {
                    sb = new StringBuffer();
                }
                while ((ch = in.read()) != -1) {
                    sb.append((char) ch);
                }
                response = sb.toString();
                sb = null;
            } else {
                // The message text is matched below to tell a 401 apart, so this format must stay
                // as it is.
                throw new IOException("HTTP response code: " + code);
            }
        } catch (ConnectionNotFoundException e) {
            ErrorState.reportErrorWithCause(11, e);
        } catch (IOException e) {
            // Status 401 is recorded as 21 and any other failure as 61.
            if ("HTTP response code: 401".equals(e.getMessage())) {
                ErrorState.reportErrorWithCause(21, e);
            } else {
                ErrorState.reportErrorWithCause(61, e);
            }
        } catch (Exception e) {
            ErrorState.reportErrorWithCause(61, e);
        }
        try {
            if (in != null) in.close();
            if (connection != null) connection.close();
        } catch (IOException se) {
            ErrorState.reportError(52);
        }
        return response;
    }

    // =========================================================================
    //  Raw-socket fallback (StreamConnection)
    // =========================================================================

    private static String rawSocketGet(String path) {
        // Sends a hand-written HTTP/1.1 GET over a TCP socket and returns the whole reply text,
        // status line and headers included, not only the body.
        StreamConnection connection = null;
        OutputStream     out        = null;
        InputStream      in         = null;
        StringBuffer     sb         = null;
        int              ch;
        String           response   = null;

        try {
            connection = (StreamConnection) Connector.open(getSocketUrl());
            out = connection.openOutputStream();

            String request = "GET " + path  + " HTTP/1.1\r\n";

            if (authorization != null) {
                if (authScheme == 1) {
                    request = request + "Authorization: Basic "  + authorization + "\r\n";
                } else if (authScheme == 2) {
                    request = request + "Authorization: Digest " + authorization + "\r\n";
                } else if (authScheme == 3) {
                    request = request + "Authorization: X-Digest "+ authorization + "\r\n";
                }
            }
            // The blank line after Host ends the request headers.
            request = request + "Host: " + getHost() + ":" + getPort() + "\r\n\r\n";

            // getBytes uses the platform default encoding.
            out.write(request.getBytes());
            out.flush();

            in = connection.openInputStream();
            sb = new StringBuffer();
            // Reading stops only when the server closes the stream, since no length header is
            // used.
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            // The status line, "HTTP/1.1 200 OK", is checked as HttpConnection's code is
            String status = sb.toString();
            // For "HTTP/1.1 200 OK" the first space is at 8, so substring(9, 12) gives "200". A
            // reply without spaces or digits throws, and the last catch records 61.
            int code = Integer.parseInt(status.substring(status.indexOf(' ') + 1, status.indexOf(' ') + 4));
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + code);
            }
            // Parsers receive the full message with headers, unlike httpGetWithAuth, which returns
            // only the body.
            response = status;
            sb       = null;
        } catch (ConnectionNotFoundException e) {
            ErrorState.reportErrorWithCause(11, e);
        } catch (IOException e) {
            // This uses the same 401 mapping as httpGetWithAuth, so both transports report the
            // same codes.
            if ("HTTP response code: 401".equals(e.getMessage())) {
                ErrorState.reportErrorWithCause(21, e);
            } else {
                ErrorState.reportErrorWithCause(61, e);
            }
        } catch (Exception e) {
            ErrorState.reportErrorWithCause(61, e);
        }
        try {
            if (in != null) in.close();
            if (out != null) out.close();
            if (connection != null) connection.close();
        } catch (IOException se) {
            ErrorState.reportError(52);
        }
        return response;
    }

    // =========================================================================
    //  Redirect resolution
    // =========================================================================

    /**
     * Follow the initial redirect from the IP root URL to the actual DVR
     * address.
     */
    private static void resolveRedirect() {
        // After a successful login the redirect is not followed again until configure() clears the
        // flag.
        if (sessionReady) {
            return;
        }

        InputStream    in         = null;
        HttpConnection connection = null;
        StringBuffer   sb         = null;
        int            ch;
        String         response   = null;
        // Only the host is used here, so this request goes to the default HTTP port, not the
        // configured one.
        String         urlString  = "http://" + host;

        try {
            connection = (HttpConnection) Connector.open(urlString);
            connection.setRequestMethod("GET");

            int code = connection.getResponseCode();
            // Only statuses 301 to 304 are accepted; a plain 200 from the root is reported as 15.
            if (code <= HttpConnection.HTTP_NOT_MODIFIED && code >= HttpConnection.HTTP_MOVED_PERM) {
                in  = connection.openInputStream();
                long len = connection.getLength();
                if (len > 0) {
                    sb = new StringBuffer((int) len);
                } else {
                    sb = new StringBuffer();
                }
                while ((ch = in.read()) != -1) {
                    sb.append((char) ch);
                }
                response = sb.toString();
                sb       = null;

                // Parse "http://host:port/..." out of the redirect HTML body
                int idx = response.indexOf("http://");
                if (idx != -1) {
                    String urlTail = response.substring(idx + 7,
                                                        response.length());
                    int portIdx = urlTail.indexOf(":");
                    if (portIdx != -1) {
                        host          = urlTail.substring(0, portIdx);
                        String tail   = urlTail.substring(portIdx + 1, urlTail.length());
                        int slashIdx  = tail.indexOf("/");
                        // Without a "/" after the port, host is already replaced but port keeps
                        // its old value.
                        if (slashIdx != -1) {
                            port = Integer.parseInt(tail.substring(0, slashIdx));
                        }
                    } else {
                        // A URL with no port means 80. If no "/" follows, host is left unchanged.
                        port  = 80;
                        idx = urlTail.indexOf("/");
                        if (idx != -1) {
                            host = urlTail.substring(0, idx);
                        }
                    }
                }
            } else {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                // login() and syncTimes() clear this error afterwards and keep the configured host
                // and port.
                ErrorState.reportError(15);
            }
        } catch (ConnectionNotFoundException e) {
            // An unreachable host is recorded as 11, a platform permission refusal as 13 and
            // anything else as 27.
            ErrorState.reportError(11);
        } catch (SecurityException e) {
            ErrorState.reportError(13);
        } catch (Exception e) {
            ErrorState.reportError(27);
        }
        try {
            if (in != null) in.close();
            if (connection != null) connection.close();
        } catch (IOException se) {
            ErrorState.reportError(52);
        }
    }

    // =========================================================================
    //  Authentication — HttpConnection-based (first attempt)
    // =========================================================================

    /**
     * Resolve the redirect, then authenticate via HttpConnection, falling back
     * to a raw socket when the authentication challenge is rejected.
     */
    public static void login() {
        // Resolve redirect and stage the session
        resolveRedirect();

        // This is the same port fallback as in syncTimes().
        if (ErrorState.hasError() && port == -1) {
            port = 80;
        }
        // Redirect errors are cleared so that a DVR which does not redirect can still log in with
        // its configured address.
        ErrorState.clearError();

        // ── First attempt: HttpConnection to get auth challenge ───────────────
        fetchAuthChallenge();
        if (ErrorState.hasError()) {
            // Only code 12, a missing or unrecognised challenge, is retried over a raw socket. Any
            // other error ends login with sessionReady still false.
            if (ErrorState.getErrorCode() == 12) {
                // Auth challenge failed; try raw socket
                ErrorState.clearError();
                fetchAuthChallengeRaw();
                if (ErrorState.hasError()) {
                    return;
                }
            } else {
                return;
            }
        }

        // Setting this only after a challenge and login request succeed makes later calls skip the
        // redirect step.
        sessionReady = true;
    }

    // ── Auth challenge fetch via HttpConnection ──────────────────────────────

    /**
     * Send GET /auth/login, read the WWW-Authenticate challenge, build the
     * authorization credential, then retry with the fallback strategy.
     * On success, calls {@code loginParser.parse(response)}.
     */
    private static void fetchAuthChallenge() {
        HttpConnection connection = null;
        String         response   = null;
        String         urlString  = getBaseUrl() + "/auth/login";

        try {
            connection = (HttpConnection) Connector.open(urlString);
            connection.setRequestMethod("GET");

            // The status is not used, but the call sends the request so that the response headers
            // can be read.
            connection.getResponseCode();

            // Walk response headers looking for WWW-Authenticate
            String challenge  = null;
            String header     = null;
            int    index      = 0;

            // Only these two spellings of the header name match; any other casing leaves challenge
            // null, and buildAuthorization then throws "Missing authentication challenge".
            while ((header = connection.getHeaderFieldKey(index)) != null) {
                String value = connection.getHeaderField(header);
                if (header.equals("WWW-Authenticate")
                        || header.equals("www-authenticate")) {
                    challenge = value;
                    break;
                }
                index++;
            }

            // Build authorization and then close this connection so the retry is on a fresh TCP connection
            authorization = buildAuthorization(
                    connection.getFile(), connection.getRequestMethod(), challenge,
                    username, password);

            // Setting the field to null keeps the final close below from running a second time.
            if (connection != null) {
                connection.close();
                connection = null;
            }

            // Retry with fallback strategy
            response = requestWithFallback("/auth/login");
            if (!ErrorState.hasError()) {
                loginParser.parse(response);
            }
        } catch (ConnectionNotFoundException e) {
            ErrorState.reportError(11);
        } catch (SecurityException e) {
            ErrorState.reportError(13);
        } catch (IOException e) {
            // Both a missing and an unrecognised challenge become 12, which makes login() try the
            // raw socket; String.valueOf handles a null message.
            if ("Missing authentication challenge".equals(e.getMessage())) {
                ErrorState.reportError(12);
            } else if (String.valueOf(e.getMessage()).startsWith("Wrong authentication challenge")) {
                ErrorState.reportErrorWithCause(12, e);
            } else {
                ErrorState.reportError(27);
            }
        } catch (Exception e) {
            ErrorState.reportError(27);
        }
        try {
            if (connection != null) connection.close();
        } catch (IOException se) {
            ErrorState.reportError(52);
        }
    }

    // ── Auth challenge fetch via raw socket (fallback) ────────────────────────

    private static void fetchAuthChallengeRaw() {
        StreamConnection connection = null;
        OutputStream     out        = null;
        InputStream      in         = null;
        StringBuffer     sb         = null;
        int              ch;
        String           response   = null;
        // The method and path are fixed because they also go into the digest's second hash, here
        // "GET:/auth/login".
        String           method     = "GET";
        String           file       = "/auth/login";

        try {
            connection = (StreamConnection) Connector.open(getSocketUrl());
            out = connection.openOutputStream();

            // This first request carries no Host header and exists only to get the challenge.
            String request = method + " " + file + " HTTP/1.1\r\n\r\n";
            out.write(request.getBytes());
            out.flush();

            in = connection.openInputStream();
            sb = new StringBuffer();
            while ((ch = in.read()) != -1) {
                sb.append((char) ch);
            }
            response = sb.toString();
            sb       = null;

            // Extract WWW-Authenticate header value; without one the whole response is used
            String challenge = response;
            // 18 is the length of "WWW-Authenticate: ", so the value starts right after the
            // prefix.
            int    idx       = response.indexOf("WWW-Authenticate: ");
            if (idx != -1) {
                challenge = response.substring(idx + 18,
                                               response.length());
            } else {
                idx = response.indexOf("www-authenticate: ");
                if (idx != -1) {
                    challenge = response.substring(idx + 18,
                                                   response.length());
                }
            }

            // The value is cut at the line end. When no header was found, the whole response stays
            // in challenge, parseAuthScheme rejects it and the catch records 12.
            if (idx != -1) {
                int nl = challenge.indexOf("\n");
                if (nl != -1) {
                    challenge = challenge.substring(0, nl);
                }
            }

            authorization = buildAuthorization(file, method, challenge, username, password);

            // Close this connection, then retry on a fresh socket
            if (in != null) {
                // Each stream is closed and nulled so the final cleanup does not close it again.
                in.close();
                in = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }

            // This retry uses only the raw socket, with the credential built above.
            response = rawSocketGet(file);
            if (!ErrorState.hasError()) {
                loginParser.parse(response);
            }
        } catch (ConnectionNotFoundException e) {
            ErrorState.reportErrorWithCause(11, e);
        } catch (SecurityException e) {
            // A refusal with exactly this message on port 80, 8080 or 443 is recorded as 14; every
            // other SecurityException is recorded as 13.
            if ("Target port denied to untrusted applications".equals(e.getMessage())
                    && (getPort() == 80
                    || getPort() == 8080
                    || getPort() == 443)) {
                ErrorState.reportError(14);
            } else {
                ErrorState.reportError(13);
            }
        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).startsWith("Wrong authentication challenge")) {
                ErrorState.reportErrorWithCause(12, e);
            } else {
                ErrorState.reportErrorWithCause(27, e);
            }
        } catch (Exception e) {
            ErrorState.reportErrorWithCause(27, e);
        }
        try {
            if (in != null) in.close();
            if (out != null) out.close();
            if (connection != null) connection.close();
        } catch (IOException se) {
            ErrorState.reportError(52);
        }
    }

    // =========================================================================
    //  Authorization builder
    // =========================================================================


    private static String buildAuthorization(String uri, String method, String challenge,
                                             String user, String pw)
            throws IOException {
        // Sets the shared authScheme, or throws an IOException that the callers map to code 12.
        parseAuthScheme(challenge);
        // The given credentials are written back into the shared fields.
        username = user;
        password = pw;

        // For Basic the returned credential is empty, so the transports send the scheme word with
        // nothing after it.
        if (authScheme == 1) {
            // Basic — no credential is built
            return "";
        }

        return buildDigestHeader(uri, method, challenge, username, password);
    }

    // =========================================================================
    //  Authentication scheme detection
    // =========================================================================

    private static void parseAuthScheme(String auHeader) throws IOException {
        // A null challenge is reported differently from an unrecognised one, so the callers can
        // tell the two apart by message.
        if (auHeader == null) {
            throw new IOException("Missing authentication challenge");
        }
        String header = auHeader.trim();
        // The matching is by prefix and case-sensitive, so "digest" in lower case is rejected.
        // "X-Digest" does not start with "Digest", so the order of the tests does not matter.
        if (header.startsWith("Basic")) {
            authScheme = 1;
        } else if (header.startsWith("Digest")) {
            authScheme = 2;
        } else if (header.startsWith("X-Digest")) {
            authScheme = 3;
        } else {
            throw new IOException("Wrong authentication challenge : [" + header + "]");
        }
    }

    // =========================================================================
    //  Digest authorization header builder (RFC 2617 style)
    // =========================================================================

    private static String buildDigestHeader(String uri, String method,
                                            String authHeader,
                                            String user, String pw)
            throws IOException {

        String parameter = null;

        // 8 and 6 are the lengths of "X-Digest" and "Digest", so parameter holds the text after
        // the scheme word.
        if (authHeader.startsWith("X-Digest")) {
            parameter = authHeader.substring(8, authHeader.length()).trim();
        } else if (authHeader.startsWith("Digest")) {
            parameter = authHeader.substring(6, authHeader.length()).trim();
        } else {
            return "";
        }

        StringBuffer authorization = new StringBuffer("");

        // realm and qop are fixed values, not read from the challenge.
        String realm     = "DVR";
        String qop       = "auth";
        // The nonce is taken from a fixed position of the challenge parameters
        String nonce     = parameter.substring(50, 66);
        // The nonce is 16 characters; a parameter shorter than 66 characters throws
        // StringIndexOutOfBoundsException, which the login callers record as 27. The nonce count
        // stays at 1 because each login builds a new credential.
        String nonceCount = "00000001";
        // A new random client nonce is made for each credential, written as decimal digits.
        String cnonce    = Long.toString(Math.abs(new Random().nextLong()));

        // One digest object is reused: Bouncy Castle's doFinal resets it, so each of the three
        // hashes starts from a clean state.
        MD5Digest digest       = new MD5Digest();
        byte[]    digestBytes  = new byte[digest.getDigestSize()];

        // HA1 = MD5( username : realm : password )
        String    ha1String = user + ":" + realm + ":" + pw;
        // getBytes uses the platform default encoding, so non-ASCII credentials depend on the
        // device.
        byte[]    ha1Bytes  = ha1String.getBytes();
        digest.update(ha1Bytes, 0, ha1Bytes.length);
        digest.doFinal(digestBytes, 0);
        // Each 16-byte MD5 result becomes 32 hex characters through HexCodec.
        String ha1Hash = new String(HexCodec.encode(digestBytes));

        // HA2 = MD5( method : uri )
        String    ha2String = method + ":" + uri;
        byte[]    ha2Bytes  = ha2String.getBytes();
        digest.update(ha2Bytes, 0, ha2Bytes.length);
        digest.doFinal(digestBytes, 0);
        String ha2Hash = new String(HexCodec.encode(digestBytes));

        // response = MD5( HA1hash : nonce : nc : cnonce : qop : HA2hash )
        String    responseString = ha1Hash
                               + ":" + nonce
                               + ":" + nonceCount
                               + ":" + cnonce
                               + ":" + qop
                               + ":" + ha2Hash;
        byte[]    responseBytes = responseString.getBytes();
        digest.update(responseBytes, 0, responseBytes.length);
        digest.doFinal(digestBytes, 0);
        String encoded = new String(HexCodec.encode(digestBytes));

        // Build the Authorization header value
        authorization.append("username=\"").append(user).append("\", ");
        authorization.append("realm=\"")   .append(realm).append("\", ");
        authorization.append("qop=\"")     .append(qop) .append("\", ");
        authorization.append("algorithm=\"").append("MD5")
                     .append("\", ");
        authorization.append("uri=\"")     .append(uri) .append("\", ");
        authorization.append("nonce=\"")   .append(nonce).append("\", ");
        // nc is written without quotes, as in the standard Digest header layout.
        authorization.append("nc=")        .append(nonceCount).append(", ");
        authorization.append("cnonce=\"")  .append(cnonce).append("\", ");
        authorization.append("response=\"").append(encoded).append("\"");

        // The value has no scheme word; the transports add "Digest " or "X-Digest " in front.
        return authorization.toString();
    }
}
