/*
 * Passes Android gesture detector callbacks on to the game's own listener. Downs, confirmed single
 * taps and flings go to XGestureListener, and long presses are reported as taps. Scrolls go
 * straight to the UI container of the activity's game view when that view exists. Every boolean
 * handler returns true, which consumes the event.
 */
package com.dordador.games.butterfly.obj;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

public class XGesture extends GestureDetector.SimpleOnGestureListener
{
    MainBtf at;
    XGestureListener listener;
    
    public XGesture(MainBtf mainActivity,XGestureListener listener)
    {
	super();
	assert (mainActivity != null);
	assert (listener != null);
	this.at = mainActivity;
	this.listener = listener;
    }

    public interface XGestureListener
    {
	public void onSingleTapUp(MotionEvent event);

	public void onDown(MotionEvent event);

	public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    }

    // 重置单机响应函数
    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
	return true;
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
	LogHelper.D.d();
	listener.onDown(event);
	return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
	listener.onSingleTapUp(e);
	return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
	listener.onFling(e1, e2, velocityX, velocityY);
	return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
	listener.onSingleTapUp(e);
	LogHelper.D.d();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
	// GV can be null before the game view exists, and scrolls are dropped in that case.
	if (at.GV != null)
	{
	    at.GV.get_uicontainer().onScroll(e1, e2, distanceX, distanceY);
	}
	return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }
}
