/*
 * Splits a raw card-swipe string into up to three track substrings. Each track starts at its own
 * sentinel character and runs to the first '?' after that sentinel, and both delimiters are kept.
 */
package com.dorrolor.tools.model;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class CCData {

    private String track1;
    private String track2;
    private String track3;

    public CCData(final String data) {
        if(!TextUtils.isEmpty(data)) {
            int t1Start = data.indexOf('%');
            // indexOf with a negative start searches from 0, so an end can be found even when its
            // sentinel is missing; the checks below drop such tracks. Example: "%AB?;12?" gives
            // track1 "%AB?", track2 ";12?" and track3 null.
            int t1End = data.indexOf('?', t1Start);
            int t2Start = data.indexOf(';');
            int t2End = data.indexOf('?', t2Start);
            int t3Start = data.indexOf('+');
            int t3End = data.indexOf('?', t3Start);

            if (t1Start > -1 && t1End > -1) {
                track1 = data.substring(t1Start, t1End + 1);
            }
            if (t2Start > -1 && t2End > -1) {
                track2 = data.substring(t2Start, t2End + 1);
            }
            if (t3Start > -1 && t3End > -1) {
                track3 = data.substring(t3Start, t3End + 1);
            }
        }
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }

    /**
     * The list has a fixed size and holds null for each track that was not found.
     */
    public List<String> getTracks() {
        return Arrays.asList(track1, track2, track3);
    }
}
