/*
 * Adds to XAimation a length in milliseconds, given at construction and changeable later through
 * setDuration.
 */
package com.dordador.games.butterfly.obj;

/**
 * An animation that lasts mDuration milliseconds.
 */
public abstract class XFiniteTimeAnimation extends XAimation
{
    protected long mDuration;

    protected XFiniteTimeAnimation(long duration)
    {
        super();
        mDuration = duration;
    }

    public void setDuration(long duration)
    {
        mDuration = duration;
    }

}
