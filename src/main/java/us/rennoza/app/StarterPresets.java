/*
 * Builds draft gauge settings for the four starter presets; the IDS, NAMES and HELP arrays are
 * parallel and indexed by the same option number 0 to 3.
 */
package us.rennoza.app;

import java.time.Instant;
import java.util.Arrays;

import org.json.JSONObject;

final class StarterPresets {
    static final String[] IDS = {"energy", "project", "focus", "countdown"};
    static final String[] NAMES = {"Daily energy", "Project progress", "Focus level", "Next adventure"};
    static final String[] HELP = {"Set your energy yourself · Empty / Steady / Full", "Track a project yourself · Not started / In progress / Done", "Check your focus yourself · Distracted / Settling in / Focused", "Count toward a date you choose"};
    /**
     * Option 3 is the countdown preset and gets no scale labels; 0 to 2 are manual single-dial
     * gauges with low, mid and high labels. targetAt defaults to seven days (604,800 seconds)
     * ahead as an ISO-8601 UTC instant, matching days "7" with no date chosen yet. Any option
     * outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    static JSONObject draft(int option) throws Exception {
        JSONObject r = new JSONObject().put("name", NAMES[option]).put("dialCount", 1).put("mode", option == 3 ? "countdown" : "manual").put("preset", IDS[option]).put("targetAt", Instant.now().plusSeconds(7 * 86_400L).toString()).put("days", "7").put("dateChosen", false);
        String[][] labels={{"Empty","Steady","Full"},{"Not started","In progress","Done"},{"Distracted","Settling in","Focused"}};
        if (option < 3) r.put("scaleLabels",new JSONObject().put("low",labels[option][0]).put("mid",labels[option][1]).put("high",labels[option][2]));
        return r;
    }
    /**
     * True only for one of the four preset ids; null gives false.
     */
    static boolean valid(String id) { return Arrays.asList(IDS).contains(id); }
}
