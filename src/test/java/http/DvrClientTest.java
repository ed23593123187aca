/*
 * Exercises DvrClient against DvrServer. The digest answer is recomputed independently, and logins
 * run with good and bad passwords and against a second server. The recorded span, the config table
 * and a config change are then read back. DvrClient and ErrorState hold static state, so each test
 * ends by kicking the session and clearing the error.
 */
package http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;

import dvr.DvrServer;
import main.Emulator;
import parser.LoginParser;
import sys.ErrorState;

/** The login and the DVR calls the other screens rest on, against the stand-in DVR. */
public class DvrClientTest {

    @After
    public void clear() {
        // Ends any session left open so the next test's login starts fresh.
        DvrClient.forceKick();
        ErrorState.clearError();
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of the MD5 of the text's ISO-8859-1 bytes.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void digestHeaderAnswersTheChallenge() throws Exception {
        // The builder is private and static, so it is reached by reflection and invoked with a
        // null target.
        Method build = DvrClient.class.getDeclaredMethod("buildDigestHeader", String.class, String.class,
                String.class, String.class, String.class);
        build.setAccessible(true);
        String challenge = "Digest realm=\"DVR\", qop=\"auth\", opaque=\"0000000\", nonce=\"0123456789abcdef\"";
        String header = (String) build.invoke(null, "/auth/login", "GET", challenge, "admin", "secret");
        // The client chooses the cnonce, so the expected hash takes it from the header itself.
        String cnonce = header.substring(header.indexOf("cnonce=\"") + 8);
        cnonce = cnonce.substring(0, cnonce.indexOf('"'));
        // Digest with qop auth: the MD5 of user:realm:password, then the nonce, nonce count
        // 00000001, cnonce and qop, then the MD5 of method:uri, all joined by colons and hashed
        // again.
        String expected = md5(md5("admin:DVR:secret") + ":0123456789abcdef:00000001:" + cnonce + ":auth:"
                + md5("GET:/auth/login"));
        assertTrue(header, header.contains("nonce=\"0123456789abcdef\""));
        assertTrue(header, header.endsWith("response=\"" + expected + "\""));
    }

    private static void login(int port, String password) throws Exception {
        DvrClient.configure("admin", password, "127.0.0.1", port);
        DvrClient.login();
    }

    @Test
    public void loginFillsTheSessionOrReportsTheRefusal() throws Exception {
        login(Emulator.dvrPort(), "admin");
        assertFalse(ErrorState.getErrorText(), ErrorState.hasError());
        assertEquals(64, DvrClient.getThreadId().length());
        assertEquals(4, DvrClient.getLoginParser().getChannelCount());
        assertEquals("Dome", DvrClient.getLoginParser().getCameraTitle(2));
        assertEquals(2, DvrClient.getLoginParser().getDomeProtocol(2));
        DvrClient.forceKick();

        login(Emulator.dvrPort(), "wrong");
        assertEquals(21, ErrorState.getErrorCode());

        // start returns the port that the logins below then use.
        DvrServer single = new DvrServer(0, 1);
        int port = single.start();
        ErrorState.clearError();
        login(port, "admin");
        // The second login, with no kick in between, is refused with code 22.
        login(port, "admin");
        assertEquals(22, ErrorState.getErrorCode());
        single.stop();

        // the raw-socket fallback takes an error status as an error, as HttpConnection does
        ErrorState.clearError();
        login(Emulator.dvrPort(), "admin");
        // rawSocketGet is private. A path answered with an error status makes it return null and
        // set code 61.
        Method raw = DvrClient.class.getDeclaredMethod("rawSocketGet", String.class);
        raw.setAccessible(true);
        assertNull(raw.invoke(null, "/auth/none"));
        assertEquals(61, ErrorState.getErrorCode());
    }

    @Test
    public void malformedLoginMessageLeavesNoChannels() {
        LoginParser parser = new LoginParser();
        String id = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        // The first DOME_PROTOCOL value is not a number, which reports code 28; after reset the
        // parser holds no channels.
        parser.parse("ID=[" + id + "]MODEL_ID=[35]BRAND_ID=[1]CHANNELS=[4]DOME_PROTOCOL=[x,0,0,0,]");
        assertEquals(28, ErrorState.getErrorCode());
        parser.reset();
        assertEquals(0, parser.getChannelCount());
    }

    @Test
    public void recordedSpanConfigTableAndConfigChange() throws Exception {
        DvrClient.configure("admin", "admin", "127.0.0.1", Emulator.dvrPort());
        // syncTimes runs without a login; start and end come out 24 hours apart, within 5 seconds.
        DvrClient.syncTimes();
        assertEquals(24 * 3600, DvrClient.getEndTime() - DvrClient.getStartTime(), 5);

        login(Emulator.dvrPort(), "admin");
        DvrClient.loadAuthConfig();
        assertFalse(ErrorState.getErrorText(), ErrorState.hasError());
        assertEquals("System", DvrClient.getConfigParser().getEntries()[0].name);
        assertEquals("Alarm Buzzer", DvrClient.getConfigParser().getEntries()[DvrClient.getConfigParser().getCount() - 1].name);
        // four cameras at 5 PPS over 4 blocks of the 35 layout, 120 PPS in all
        assertEquals(30f, DvrClient.getConfigParser().getPps(), 0f);
        assertEquals(10f, DvrClient.getConfigParser().getMatrixValue(1, 0), 0f);
        assertTrue(DvrClient.getConfigParser().hasPresetRecord());

        // The change is sent form-encoded, and reloading shows entry 26's first value as 9.
        assertTrue(DvrClient.applyConfig("Keep_Days=9&"));
        DvrClient.loadAuthConfig();
        assertEquals("9", DvrClient.getConfigParser().getEntries()[26].values[0]);
    }
}
