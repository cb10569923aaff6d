/*
 * Returns the text for a gauge's dial heading and its sharing explanation, chosen from the
 * connection count and whether sharing is on.
 */
package us.rennoza.app;

final class SharingCopy {
    private SharingCopy() {}

    /**
     * When sharing, mine picks the heading; with one connection it is always your dial; otherwise
     * sharingIndex 0 is yours and any other index shows an unconnected partner.
     */
    static String dialHeading(int connections, boolean sharing,
                              boolean mine, int sharingIndex) {
        if (sharing) {
            return mine ? "YOUR DIAL" : "PARTNER\u2019S DIAL";
        }
        if (connections == 1) {
            return "YOUR DIAL";
        }
        return sharingIndex == 0 ? "YOU \u00b7 YOUR DIAL" : "PARTNER NOT CONNECTED";
    }

    /**
     * One connection is checked first, so sharing and personal are ignored then; personal picks
     * whether the user holds the first or second dial.
     */
    static String explanation(int connections, boolean sharing, boolean personal) {
        if (connections == 1) {
            return "One dial, just for you. To share personal signals with someone, "
                    + "create a two-dial gauge from the Gauges screen. This gauge stays yours.";
        }
        if (!sharing) {
            return "You control both dials for now. When your partner accepts, you keep "
                    + "the first dial and they get a fresh second dial to customize. Their "
                    + "dial starts with no active signal. Invitations work once and expire "
                    + "after 72 hours.";
        }
        return "You control " + (personal ? "the first" : "the second")
                + " dial; your partner controls the other. You can see each other\u2019s "
                + "current signals and countdown schedules. Either of you can end sharing. "
                + "Green invites conversation, never consent or obligation.";
    }
}
