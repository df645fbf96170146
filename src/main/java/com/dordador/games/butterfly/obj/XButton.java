/*
 * A clickable rectangle on the game canvas that draws its first text string clipped to its bounds
 * and turns touch states into listener calls. updateState receives a touch state, switches the
 * background frame through set_btn_state, and fires the listener on a click. Each draw ends with
 * resetState, which returns the button to the wait state unless hold state is set. The text
 * position is the top-left corner plus an offset from setTxtResPos, and init recomputes it after
 * layout.
 */
package com.dordador.games.butterfly.obj;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.dordador.games.butterfly.game.GameDes;
import com.dordador.games.butterfly.tool.LogHelper;

public class XButton extends XObject
{

    /**
     * Holds one of the GameDes button states. It stays 0 unless the main constructor sets it to
     * BTN_WAIT.
     */
    private int _btn_state = 0;
    private OnClickListener _listener = null;
    public String[] _texts = null;
    protected int[] _pos_text = new int[2];
    public boolean _hold_state = false;
    /**
     * Set only while the listener runs, so a click raised from inside onClick is not delivered a
     * second time.
     */
    private boolean lockOnClick;
    private int[] _effect_tl = new int[2];
    private int[] _effect_br = new int[2];
    /**
     * Text offset relative to _posTL. _pos_text holds the resulting absolute position.
     */
    private int _txtR_X = 0;
    private int _txtR_Y = 0;

    /**
     * Leaves the type, bounds and text unset and the state at 0.
     */
    public XButton()
    {
        ;
    }

    /**
     * Stores the given arrays directly, not copies, so later changes to them move the button. The
     * text starts 10 pixels right of and 10 pixels below the top-left corner.
     */
    public XButton(int[] posTL, int[] posBR, String[] btn_text)
    {
        super();
        _type = OBJ_BUTTON;
        _posTL = posTL;
        _posBR = posBR;
        _texts = btn_text;
        _btn_state = GameDes.BTN_WAIT;
        setTxtResPos(10, 10);

    }

    public XButton(int l, int t, int r, int b, String[] texts)
    {
        this(new int[]
        { l, t }, new int[]
        { r, b }, texts);
    }

    /**
     * Drops the array references before the base cleanup runs. An exception is logged rather than
     * thrown, so destroy always returns normally.
     */
    @Override
    public void destroy()
    {
        try
        {
            if (_texts != null)
            {
                _texts = null;
            }
            _posTL = null;
            _posBR = null;
            _pos_text = null;
            _effect_tl = null;
            _effect_br = null;
            super.destroy();
        }
        catch (Exception e)
        {
            LogHelper.D.e("button destroy:", e);
        }

    }

    @Override
    public void initialize()
    {
        // The base initialization runs first so the bounds are settled before the effect region
        // and text position are derived from them.
        super.initialize();
        init();

    }

    public void init()
    {
        set_effect_region();

        setTxtPos();

    }

    public void setPos(int l, int t, int r, int b)
    {

    }

    public void setRelPos(int l, int t)
    {

    }

    public void set_effect_region()
    {
        // The effect region shares the _posTL and _posBR arrays themselves, so it follows any
        // later change made to them.
        set_effect_tl(_posTL);
        set_effect_br(_posBR);
    }

    @Override
    public void logic()
    {
        super.logic();
    }

    public void clicked()
    {

    }

    public void setTxtPos()
    {
        // Example: with _posTL at (100, 50) and the default offset (10, 10), the text is drawn at
        // (110, 60).
        _pos_text[0] = _txtR_X + _posTL[0];
        _pos_text[1] = _txtR_Y + _posTL[1];
    }

    @Override
    public void draw(Canvas g, Paint paint)
    {
        if (!is_show())
            return;
        super.draw(g, paint);
        try
        {

            // Only the first string is drawn. A null array or an empty first string skips the
            // text.
            if (_texts != null && !_texts[0].equals(""))
            {
                g.save();
                // The save and restore calls confine this clip to the text, so long text stays
                // inside the button without clipping later drawing.
                g.clipRect(_posTL[0], _posTL[1], _posBR[0], _posBR[1]);
                final String words = _texts[0];
                if (words != null)
                {
                    g.drawText(words, _pos_text[0], _pos_text[1], _paint);
                }
                g.restore();

            }
            // Each drawn frame ends by resetting the state, so a press lasts one frame unless hold
            // state keeps it. A hidden button returns early and is not reset.
            resetState();
        }

        catch (Exception e)
        {
            LogHelper.D.e("err:", e);
        }

    }

    public int get_btn_state()
    {
        return _btn_state;
    }

    /**
     * BTN_WAIT shows frame 0. BTN_CLICKED toggles between frames 0 and 1 and leaves any other
     * frame as it is. A background with a single frame is forced back to frame 0, so the toggle
     * never points past its one bitmap.
     */
    public void set_btn_state(int _btn_state)
    {
        this._btn_state = _btn_state;
        switch (this._btn_state)
        {
        case GameDes.BTN_WAIT:// 空闲
            _item_bg.setFrame(0);
            break;
        case GameDes.BTN_CLICKED:// 按下
            switch (_item_bg.getFrame())
            {
            case 0:
                _item_bg.setFrame(1);
                break;
            case 1:
                _item_bg.setFrame(0);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        if (_item_bg != null && _item_bg.item != null && _item_bg.item.length == 1)
        {
            _item_bg.setFrame(0);
        }
    }

    /**
     * Does nothing while the button is not effective, as with XLabel. A wait following a wait
     * changes nothing. Any other input sets the new state, and a click needs a listener or an
     * exception is thrown. _hold_state is cleared on each call that passes the effect check, so
     * the next draw resets the state.
     */
    public void updateState(int touch_state) throws Exception
    {
        if (!is_effect())
            return;
        final int preState = get_btn_state();
        final int curState = touch_state;
        _hold_state = false;
        if (preState == GameDes.BTN_WAIT && touch_state == GameDes.BTN_WAIT)
            return;
        set_btn_state(curState);

        if (curState == GameDes.BTN_CLICKED)
        {
            if (_listener == null)
            {
                throw new Exception("listener is null");
            }
            if (!lockOnClick)
            {
                // If onClick throws, this flag stays true and later clicks are skipped.
                lockOnClick = true;// 防暴
                _listener.onClick();
                lockOnClick = false;
            }
        }
    }

    public void resetState()
    {
        // reset
        if (!this.is_hold_state())
        {
            set_btn_state(GameDes.BTN_WAIT);
        }
    }

    /**
     * A null listener is ignored and the previous one is kept. set_listener, by contrast, accepts
     * null.
     */
    public void setOnClickListener(OnClickListener c)
    {

        if (c != null)
            _listener = c;
    }

    /**
     * The absolute text position is recomputed immediately from the current top-left corner.
     */
    public void setTxtResPos(int x, int y)
    {
        _txtR_X = x;
        _txtR_Y = y;
        setTxtPos();
    }

    public OnClickListener get_listener()
    {
        return _listener;
    }

    public void set_listener(OnClickListener _listener)
    {
        this._listener = _listener;
    }

    public String[] get_texts()
    {
        return _texts;
    }

    public void set_texts(String[] _texts)
    {
        this._texts = _texts;
    }

    /**
     * 设置文本
     */
    public void set_text(String s)
    {
        // Replaces the whole array with a one-element array, which drops any other strings.
        _texts = new String[1];
        _texts[0] = s;
    }

    public int[] get_pos_text()
    {
        return _pos_text;
    }

    public void set_pos_text(int[] _pos_text)
    {
        this._pos_text = _pos_text;
    }

    public boolean is_hold_state()
    {
        return _hold_state;
    }

    public void set_hold_state(boolean _hold_state)
    {
        this._hold_state = _hold_state;
    }

    public int[] get_effect_tl()
    {
        return _effect_tl;
    }

    public void set_effect_tl(int[] _effect_tl)
    {
        this._effect_tl = _effect_tl;
    }

    public int[] get_effect_br()
    {
        return _effect_br;
    }

    public void set_effect_br(int[] _effect_br)
    {
        this._effect_br = _effect_br;
    }

    public int get_txtR_X()
    {
        return _txtR_X;
    }

    /**
     * Unlike setTxtResPos, this does not recompute _pos_text. Call setTxtPos or init afterwards
     * for the change to show.
     */
    public void set_txtR_X(int _txtr_x)
    {
        _txtR_X = _txtr_x;
    }

    public int get_txtR_Y()
    {
        return _txtR_Y;
    }

    public void set_txtR_Y(int _txtr_y)
    {
        _txtR_Y = _txtr_y;
    }
}
