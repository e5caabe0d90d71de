package standin;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for Microsoft Exchange (not the real server): the plain remote script host behind
 * POST /psb/run_script. It asks for no credentials, runs nothing and acknowledges what it received.
 */
final class ScriptHost {

    private ScriptHost() {
    }

    /** Answers a request for the script host and returns true; other paths return false. */
    static boolean handle(HttpExchange x, String path, byte[] script) throws IOException {
        if (!path.equalsIgnoreCase("/psb/run_script"))
            return false;
        if (!x.getRequestMethod().equals("POST"))
            StandInExchange.reply(x, 405, "text/plain", "405 Method Not Allowed");
        else if (script.length == 0)
            StandInExchange.reply(x, 400, "text/plain", "400 no script received");
        else
            StandInExchange.reply(x, 200, "text/plain; charset=utf-8", "script received: " + script.length + " bytes, "
                    + new String(script, "UTF-8").split("\r?\n").length + " lines, sha-256 " + sha256(script)
                    + "; nothing was run (stand-in script host)");
        return true;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
