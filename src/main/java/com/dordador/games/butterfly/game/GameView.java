/*
 * Shows a welcome bitmap on the surface while a background thread waits, then runs a game loop
 * thread that paints the current UI of a UIContainer about every 40 ms. backLoop repaints the
 * welcome image and, on its third pass, sends MSG_INITVIEW to the activity's handler; gvHandle
 * runs doInit for that message, which builds the container, gestures, user table and preferences
 * and starts the loop thread. The loop stops backLoop once the current UI reports itself
 * initialized. Drawing, state changes, screen capture and destroy are synchronized on the view,
 * and the volatile flags gate the loop.
 */
package com.dordador.games.butterfly.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dordador.games.butterfly.data.TBLuser;
import com.dordador.games.butterfly.en.R;
import com.dordador.games.butterfly.obj.XGesture;
import com.dordador.games.butterfly.start.MainBtf;
import com.dordador.games.butterfly.tool.LogHelper;

/**
 * Game Main View Surface it constructs a game loop thread that loops every REFRESH_INTERVAL to
 * refresh canvas background.
 */
public class GameView extends SurfaceView implements XGesture.XGestureListener, SurfaceHolder,
        SurfaceHolder.Callback{
    /** frame refresh interval */
    private static final int REFRESH_INTERVAL = 40;
    /** GameView */
    public static GameView _gv = null;
    /** canvas width */
    public static int _CanvasW = 0;
    /** canvas height */
    public static int _CanvasH = 0;
    /** whether gameview is running */
    private volatile boolean _isRunning = false;
    /** whether game loop is stoped */
    private volatile boolean _isStoped = false;
    /** whether gameview updating is locked */
    private volatile boolean _isLock = false;
    /** whether game data is destroyed */
    private boolean _isDestroy = false;
    /**
     * Chooses backLoop's branch: while true it keeps painting the welcome image and counting
     * ticks; when false it paints once, calls createLoop and waits 5 s per pass.
     */
    public volatile boolean _isWelcome = true;
    /** time count for refreshing frame per second */
    private long _frameStart = 0;
    /**
     * Milliseconds since the previous frame finished, measured at the top of each loop pass.
     */
    private long _elapse = 0;
    /** welcome image */
    public Bitmap _bit_wel = null;
    /**
     * Stays null until surfaceCreated first runs, and the game loop clears its backrun flag, so
     * the loop must not reach that step before a surface has been created.
     */
    public GameView.backLoop backloop = null;
    /** game loop thread */
    public loop _Game = new loop();
    /** main activity */
    private MainBtf _at = null;
    /** resource obj */
    private Resources _res = null;
    /** paint handler */
    private Paint _paint = new Paint();
    /** time */
    public long _startTime = 0;
    /**
     * System time of the last painted frame; starting at 0 makes the first measured gap huge, so
     * the per-second counter resets on the first frame.
     */
    public long _preTime = 0;
    /**
     * Milliseconds collected toward one second for the frame counter.
     */
    public long _calTime = 0;
    /** frame value */
    public int _frameTick = 0;
    /** table user */
    public TBLuser _tableUser = null;
    /** shared preferences */
    public SharedPreferences _prefer = null;
    /** gesture detector */
    protected GestureDetector _gd = null;
    /** surface holder */
    public SurfaceHolder _SurfaceHolder = null;
    /** gamestate */
    private int _gameState = 100;
    /** UI interface container */
    public UIContainer _uicontainer = null;
    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that created the
     * view; only MSG_INITVIEW does anything, and other codes are ignored.
     */
    public Handler gvHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GameDes.MSG_INITVIEW:
                    doInit();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Needs MainBtf's instance to exist already, since the context and the welcome bitmap both
     * come from it. The view registers itself as its own surface callback and publishes itself in
     * _gv.
     */
    public GameView() {
        super(MainBtf.getInstance().getApplicationContext());
        _SurfaceHolder = getHolder();
        _SurfaceHolder.addCallback(this);
        _SurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        setLongClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        setFocusableInTouchMode(true);
        setClickable(true);
        set_isLock(false);
        setDrawingCacheEnabled(true);
        _isStoped = false;
        _gv = this;
        _bit_wel = BitmapFactory.decodeResource(MainBtf.getInstance().getResources(),
                R.drawable.welcome);
    }
    
    /**
     * Must run before touch, drawing or preExit do anything useful, since it sets _at,
     * _uicontainer and _gd. _gameState starts at 100; only that value is turned into GS_MENU, so
     * calling doInit again keeps the current state.
     */
    public void doInit(){
        _at = MainBtf.getInstance();
        _CanvasW = GameDes.CANVAS_WIDTH;
        _CanvasH = GameDes.CANVAS_HEIGHT;
        _res = _at.getApplicationContext().getResources();
        /** initialize game state */
        _gameState = (_gameState == 100) ? GameDes.GS_MENU : _gameState;
        /** gets UI interface object */
        _uicontainer = new UIContainer(_at, _res, _CanvasW, _CanvasH);
        _isDestroy = false;
        XGesture xg = new XGesture(_at, this);
        _gd = new GestureDetector(xg);
        /** sets up user settings database */
        _tableUser = new TBLuser(_at, "user", "user_id");
        _prefer = _at.getPreferences(Context.MODE_PRIVATE);
        createLoop();
    }

    @Override
    public void addCallback(Callback arg0) {

    }

    /**
     * Swaps the state under _isLock so a draw pass that reaches its checks returns without
     * painting, then unlocks.
     */
    public synchronized void changeState(int gameState) { // not while the loop draws (draw holds the view)
        this.set_isLock(true);
        _at.curState = gameState;

        int preState = this.get_gameState();
        this.set_gameState(gameState);
        LogHelper.D.d("new state setted" + gameState);
        // A repeated change to the same state keeps its UI; a new state destroys the previous
        // state's UI if the container's map holds one.
        if (gameState != preState) {
            if (UIContainer._ui.get(preState) != null) {
                LogHelper.D.d("pre destory out of date state" + preState);
                UIContainer._ui.get(preState).destroy();
                LogHelper.D.d("after destory out of date state");
            }
        }
        this.set_isLock(false);
    }

    /**
     * Always reports the key as consumed and does nothing with it.
     */
    public boolean keyDown(int keyCode, KeyEvent msg) {
        return true;
    }

    /**
     * Confirm finishes the activity; cancel only closes the dialog. Relies on _at, so it works
     * only after doInit.
     */
    public void preExit() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(_at);
        dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setPositiveButton("confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                _at.finish();
            }
        });
        dialog.show();

    }

    private void logic() {
    }

    /**
     * Forwards only after doInit has set both the container and the detector; before that touches
     * go straight to the superclass, whose result is returned either way.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (_uicontainer != null && _gd != null) {
            _uicontainer.onTouch(event);
            _gd.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Locks the real holder from getHolder, not this view's own stubs; if no surface exists yet
     * lockCanvas gives null and nothing is drawn or posted.
     */
    public void drawWelcome() {
        Canvas c = _SurfaceHolder.lockCanvas();
        try {
            if (c != null) {
                c.drawBitmap(_bit_wel, 0, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                _SurfaceHolder.unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Renders the current UI into the caller's bitmap after clearing it to transparent, without
     * touching the surface; synchronized so it never overlaps a draw pass.
     */
    public synchronized void printScren(Bitmap bit) {
        Canvas c = new Canvas(bit);
        if (c != null) {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            _uicontainer.draw(c, _paint);
        }
        
    }

    /** draws the scene */
    public synchronized void draw() {
        // Skips the frame while a state change holds the lock or after destroy has set the stop
        // flag.
        if (_isLock)
            return;
        if (_isStoped)
            return;
        // A UI that is not yet initialized is initialized on this pass and painted only on a later
        // one, which spreads setup and first paint over two frames.
        if (!_uicontainer.getCurrentUI().is_ui_inited()) {
            _uicontainer.getCurrentUI().gameUi_init();
        } else {
            Canvas c = _SurfaceHolder.lockCanvas();
            if (c != null) {
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                _uicontainer.draw(c, _paint);
                _SurfaceHolder.unlockCanvasAndPost(c);
            }
            
            // Frame counter: with about 50 ms between frames, _calTime passes 1000 after about 20
            // frames and both counters go back to 0.
            long time = System.currentTimeMillis() - _preTime;
            _preTime = System.currentTimeMillis();
            _calTime += time;
            _frameTick++;
            if (_calTime >= 1000) {
                _calTime = 0;
                _frameTick = 0;
            }
            // A pending resume is acted on only in the menu, carding or book state; in any other
            // state the flag stays set until the game enters one of them.
            if (MainBtf.isResume) {
                if ((_at.gameState == GameDes.GS_MENU)
                        || (_at.gameState == GameDes.GS_CARDING)
                        || (_at.gameState == GameDes.GS_BOOK)) {
                    MainBtf.isResume = false;
                    _at.resume3D();
                }
            }
        }
    }

    /** destroys data */
    public synchronized void destroy() {
        LogHelper.D.d();
        // The loop thread checks the stop flag once per pass, so it may finish a frame already
        // under way; afterwards every UI in the map is destroyed.
        set_isStoped(true);
        set_Running(false);
        for (final UI u : UIContainer._ui.values()) {
            if (u != null) {
                u.destroy();
            }
        }
        
    }

    public boolean is_Running() {
        return _isRunning;
    }

    public void set_Running(boolean running) {
        this._isRunning = running;
    }

    /** game loop */
    public class loop extends Thread {

        /**
         * Runs until _isStoped is set; any exception, including an interrupt during sleep, is
         * printed and ends the thread.
         */
        public void run() {
            try {
                _isRunning = true;
                _frameStart = System.currentTimeMillis();
                /** main game loop */
                while (!_isStoped) {
                    if (_isRunning) {
                        
                        // Ends backLoop's welcome painting once the current UI is ready, so the
                        // two threads stop sharing the surface.
                        if (_uicontainer.getCurrentUI().is_ui_inited()) {
                            backloop.backrun = false;
                        }
                        /** elapsing time */
                        _elapse = System.currentTimeMillis() - _frameStart;
                        // Example: if 5 ms passed since the last frame finished, the thread sleeps
                        // 35 ms before the next logic and draw.
                        if (_elapse < REFRESH_INTERVAL) {
                            Thread.sleep(REFRESH_INTERVAL - _elapse);
                        }
                        logic();
                        draw();
                        _frameStart = System.currentTimeMillis();
                    } else {
                        // While paused, checks for resume or stop only once a second.
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class backLoop extends Thread {

        public int loadtick;

        public volatile boolean backrun = false;

        /**
         * loadtick counts welcome passes; in welcome mode there is no sleep except right after the
         * init message, so the image is repainted as fast as the surface allows.
         */
        public void run() {
            loadtick = 0;
            backrun = true;
            while (backrun) {
                // When not in welcome mode, each pass also calls createLoop, which starts a loop
                // thread only if none has marked itself running.
                if (!_isWelcome) {
                    drawWelcome();
                    createLoop();
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    
                    drawWelcome();
                    // Only the third pass, tick 2, sends the init message; later ticks pass 2, so
                    // it is sent once per backLoop thread.
                    if (loadtick == 2) {
                        MainBtf.getInstance()._handle.obtainMessage(GameDes.MSG_INITVIEW)
                                .sendToTarget();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    loadtick++;
                }
            }

        }
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogHelper.D.d();
    }

    /**
     * The first surface creation starts the welcome thread; later creations only clear backrun on
     * the thread that already exists.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        LogHelper.D.d();
        if (backloop == null) {
            LogHelper.D.d("start new bakcloop");
            backloop = new backLoop();
            backloop.start();
        } else {
            // only an older loop: a new one sets backrun itself, and stopping it here raced with its start
            backloop.backrun = false;
        }
        if (false) {
            LogHelper.D.d("back loop continue");
            backloop.backrun = true;
        }
    }
    /**
     * Guarded by _isRunning, which the new thread sets only once it starts running.
     */
    public void createLoop(){
        if (!_isRunning) {
            LogHelper.D.d();
            _Game = new loop();
            _Game.start();
        }
    }

    /**
     * The SurfaceHolder methods implemented here are empty stubs returning null or false; drawing
     * goes through _SurfaceHolder instead.
     */
    public Canvas lockCanvas() {
        return null;
    }

    public Canvas lockCanvas(Rect dirty) {
        return null;
    }

    public void removeCallback(Callback arg0) {

    }

    public void setFixedSize(int width, int height) {

    }

    public void setFormat(int format) {

    }

    public void setSizeFromLayout() {

    }

    public void setType(int type) {

    }

    public void unlockCanvasAndPost(Canvas canvas) {

    }

    public Surface getSurface() {
        return null;
    }

    public Rect getSurfaceFrame() {
        return null;
    }

    public boolean isCreating() {
        return false;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        LogHelper.D.d();
    }

    public boolean is_isLock() {
        return _isLock;
    }

    public void set_isLock(boolean lock) {
        this._isLock = lock;
    }

    public boolean isDestroy() {
        return _isDestroy;
    }

    public void set_isDestroy(boolean destroy) {
        this._isDestroy = destroy;
    }

    public UIContainer get_uicontainer() {
        return _uicontainer;
    }

    public void set_uicontainer(UIContainer _uicontainer) {
        this._uicontainer = _uicontainer;
    }

    public int get_gameState() {
        return _gameState;
    }

    public void set_gameState(int state) {
        _gameState = state;
    }

    public boolean is_isStoped() {
        return _isStoped;
    }

    public void set_isStoped(boolean stoped) {
        this._isStoped = stoped;
    }

    /**
     * Gesture callbacks pass straight to the UI container, so they need doInit to have run.
     */
    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        get_uicontainer().onFling(e1, e2, velocityX, velocityY);
    }

    public void onSingleTapUp(MotionEvent e) {
        get_uicontainer().onSingleTapUp(e);
    }

    public void onDown(MotionEvent e) {
        get_uicontainer().onDown(e);
    }
}
