/*
 * Moves a target in a straight line from a start point to an end point over a fixed duration.
 * reverse returns a new animation with the two points swapped and the same duration.
 */
package com.dordador.games.butterfly.obj;

public class XMoveToAnimation extends XIntervalAnimation
{
    public static XMoveToAnimation make(long duation, int startX, int startY, int endX, int endY)
    {
        return new XMoveToAnimation(duation, startX, startY, endX, endY);
    }

    private int mStartX;
    private int mStartY;
    private int mEndX;
    private int mEndY;
    private int mDeltaX;
    private int mDeltaY;

    protected XMoveToAnimation(long duation, int startX, int startY, int endX, int endY)
    {
        super(duation);
        this.mStartX = startX;
        this.mStartY = startY;
        this.mEndX = endX;
        this.mEndY = endY;
        this.mDeltaX = this.mEndX - this.mStartX;
        this.mDeltaY = this.mEndY - this.mStartY;
    }

    @Override
    public XIntervalAnimation reverse()
    {
        return new XMoveToAnimation(mDuration, mEndX, mEndY, mStartX, mStartY);
    }

    @Override
    public void update(float t)
    {
        // Example: start (0, 0), end (100, 50) and t = 0.5 give (50, 25). The int cast truncates
        // toward zero, so at t = 1 the target lands exactly on the end point.
        target.setPos(mStartX + (int) (mDeltaX * t), mStartY + (int) (mDeltaY * t));
    }

}
