/*
 * A time-based animation that, once started on a target, maps elapsed wall-clock milliseconds to
 * progress between 0 and 1 on each step call. It fires the callback on the step after progress
 * reaches 1.
 */
package com.dordador.games.butterfly.obj;

import com.dordador.games.butterfly.tool.LogHelper;

public abstract class XIntervalAnimation extends XFiniteTimeAnimation
{

    public float getElapsed()
    {
        return mElapsed;
    }

    protected long mElapsed = 0;
    protected long mStartTime;

    protected XIntervalAnimation(long duation)
    {
        super(duation);
    }

    private boolean mFirstTick = true;
    private boolean isDone;

    public void isDone()
    {
        // Only sets the flag, which step reads on its next call. Example: a duration of 500 and an
        // elapsed time of 600 give progress 1, so the animation counts as done.
        isDone = Math.min(1, (float) mElapsed / mDuration) == 1;
    }

    public void step()
    {
        if (mFirstTick)
        {
            // The first step shows the target and starts the clock, so update first sees progress
            // 0.
            target.set_is_show(true);
            mFirstTick = false;
            mElapsed = 0;
            mStartTime = System.currentTimeMillis();
        }
        else
        {
            mElapsed = System.currentTimeMillis() - mStartTime;
        }
        if (isDone)
        {
            // Resetting here lets the same instance run again. The completing step does not call
            // update.
            mElapsed = 0;
            mFirstTick = true;
            isDone = false;
            if (mCallback != null)
                mCallback.onDone(this);
        }
        else
        {
            update(Math.min(1, (float) mElapsed / mDuration));
            isDone();
        }

    }

    @Override
    public abstract XIntervalAnimation reverse();

    public void start(XObject target)
    {
        super.start();
        LogHelper.D.d("move to start");
        this.target = target;
        mElapsed = 0;
        mFirstTick = true;
    }

}
