package com.cyvetro.wowweewebrtc.util;

import java.util.Observable;

/**
 * Observable that the async tasks own and report their results through. setChanged is made
 * public so a task can mark the change before notifyObservers.
 */
public class ObservableObject extends Observable {

    @Override
    public synchronized void setChanged() {
        super.setChanged();
    }
}
