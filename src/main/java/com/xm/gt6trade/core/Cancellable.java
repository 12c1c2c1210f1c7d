/*
 * Contract for work that can be told to stop.
 */
package com.xm.gt6trade.core;

public interface Cancellable
{
    void cancel();
}
