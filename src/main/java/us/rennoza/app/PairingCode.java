/*
 * Turns user input into a normalised pairing code. Setup links are checked and their pair
 * parameter extracted. Dashes and whitespace are then dropped and letters uppercased, and the
 * result must be 24 or 64 hex characters. Any failure throws IllegalArgumentException carrying the
 * message to show.
 */
package us.rennoza.app;

import android.net.Uri;

import java.util.Locale;

/** Accepts a card code, dashed card code or generated setup link. */
final class PairingCode {
    static String parse(String raw) {
        // raw must be non-null.
        String text = raw.trim();
        if (text.contains("://")) {
            Uri uri = Uri.parse(text);
            // Only setup links on the service's own control page are accepted.
            if (!"https".equals(uri.getScheme()) || !"control.dialworks.example".equals(uri.getHost()) || !("/control".equals(uri.getPath()) || "/control/".equals(uri.getPath()))) throw new IllegalArgumentException("Use a Dial & Cog setup link.");
            // The fragment is parsed by attaching it as the query of a dummy URL, so
            // getQueryParameter can read pair from it. A code in the fragment wins over one in the
            // query.
            String fragmentCode = uri.getEncodedFragment() == null ? null : Uri.parse("https://control.dialworks.example/?" + uri.getEncodedFragment()).getQueryParameter("pair");
            text = fragmentCode != null ? fragmentCode : uri.getQueryParameter("pair");
        }
        // A link without pair leaves text null, which becomes empty and fails the check below. For
        // example, "ab12-cd34 ef56" becomes "AB12CD34EF56".
        String code = text == null ? "" : text.replaceAll("[-\\s]", "").toUpperCase(Locale.ROOT);
        if (!code.matches("(?:[A-F0-9]{24}|[A-F0-9]{64})")) throw new IllegalArgumentException("Enter all 24 characters from your pairing card, or paste the complete setup link. A partner invitation uses a different code.");
        return code;
    }
}
