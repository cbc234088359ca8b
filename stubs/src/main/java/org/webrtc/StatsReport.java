// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** One stats report: an id and named values. */
public class StatsReport {

    /** One named value. */
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final Value[] values;

    public StatsReport(String id, Value[] values) {
        this.id = id;
        this.values = values;
    }
}
