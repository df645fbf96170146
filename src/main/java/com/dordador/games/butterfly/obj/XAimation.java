/*
 * Base for animations that drive an XObject target. Subclasses supply an update for a given
 * progress and a reversed copy, and signal the end through Callback.
 */
package com.dordador.games.butterfly.obj;

public abstract class XAimation
{
    public XObject target;

    public Callback mCallback = null;

    protected XAimation()
    {
    }

    public interface Callback
    {
	void onDone(XAimation whichOne);
    }

    public void start()
    {
    }

    public void stop()
    {
    }

    public abstract XAimation reverse();

    public abstract void update(float percent);

}
