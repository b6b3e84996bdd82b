/*
 * A one-method interface, onStop, which takes and returns nothing.
 */
package com.am.analytics;

public interface Stoppable {
    void onStop();
}
