/*
 * Timeline entry of Type RELOAD carrying a load state. The state starts as READY and is switched
 * by callers among READY, RELOADING and EMPTY.
 */
package de.caldetix.lokin.models.timeline;

import java.util.Date;

public class TimelineReload extends TimelineItem {
    private State mState = State.READY;

    public TimelineReload(Date time) {
        super(Type.RELOAD, time);
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public enum State {
        READY,
        RELOADING,
        EMPTY
    }
}
