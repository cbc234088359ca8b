// Stand-in for the org.webrtc Java API (libjingle); its native media engine can't load here.
package org.webrtc;

/** Receives connection stats. */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
