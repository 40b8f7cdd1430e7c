/*
 * Immutable holder for one int size, fixed when the event is constructed.
 */
package com.garbevia.bestring.transaction;

public class QueueSizeEvent {

    public final int size;

    public QueueSizeEvent(final int size) {
        this.size = size;
    }
}
