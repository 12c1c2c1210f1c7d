/*
 * Base for cancellable operations: cancel() raises a flag once and runs the onCancelled() hook,
 * and long-running work calls checkPoint() to stop with InterruptedException after cancellation.
 */
package com.xm.gt6trade.core;

public class AbstractOp implements Cancellable
{
    private boolean mCancelled = false;

    @Override
    public void cancel()
    {
        if (!mCancelled)
        {
            mCancelled = true;

            onCancelled();
        }
    }

    protected void onCancelled()
    {
    }

    protected void checkPoint() throws InterruptedException
    {
        if (mCancelled)
            throw new InterruptedException("Cancelled");
    }

    public boolean isCancelled()
    {
        return mCancelled;
    }
}
