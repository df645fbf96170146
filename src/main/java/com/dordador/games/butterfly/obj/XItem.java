/*
 * Holds one drawable image, or a sprite sheet cut into equal frames, together with its screen
 * position and current frame. setBitmap cuts a sheet row by row and can rotate each cell. On its
 * first draw the item places itself relative to its parent XObject's top-left corner. From then on
 * draw uses item_x and item_y, or stretches the frame from src to dest when it is marked as a
 * background. destroy recycles the bitmaps and clears the placed flag.
 */
package com.dordador.games.butterfly.obj;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.dordador.games.butterfly.game.GamePlay;
import com.dordador.games.butterfly.tool.LogHelper;

public class XItem implements Cloneable
{
    private String name = ""; // item的名字
    /**
     * Holds the value stored by recycle and is 100 until that is called.
     */
    private int recycle_idx = 100;
    private int frameindex = 0; // 动画组时，当前的帧号
    public Bitmap[] item; // 图条资源
    /**
     * setBitmap fills this with 0 to n-1. nextFrame treats it as one continuous range from its
     * first entry to its last.
     */
    private int[] framesequence; // 帧序列
    public int item_x = 0; // 坐标x
    public int item_y = 0; // 坐标y
    private int item_rel_x = 0; // 相对父级object的坐标
    private int item_rel_y = 0; // 相对坐标
    private int item_width = 0; // 图宽
    private int item_height = 0; // 高
    private boolean isInited = false;// 是否已经初始化
    private boolean bitSeted = true;// 是否已经设置了bitmap
    private XObject _parent_obj = null;// 父级object

    public XItem()
    {

    }

    /**
     * If bit is null or the slicing fails, item stays null and draw then does nothing.
     */
    public XItem(Resources res, Bitmap bit, int frameWidth, int frameHeight, boolean isRote)
    {
        this.item_width = frameWidth;
        this.item_height = frameHeight;
        this.item_rel_x = 0;
        this.item_rel_y = 0;
        this.isbackground = false;
        if (bit != null)
        {
            try
            {
                setBitmap(bit, this.item_width, this.item_height, isRote);
            }
            catch (Exception e)
            {
                LogHelper.D.e("new XItem error!", e);
            }
        }
    }

    /**
     * Wraps one uncut bitmap as a single frame. A null bitmap throws inside the try, and the error
     * is logged, leaving the item with no frames.
     */
    public XItem(Bitmap bit)
    {
        try
        {
            this.item_width = bit.getWidth();
            this.item_height = bit.getHeight();
            this.item_rel_x = 0;
            this.item_rel_y = 0;
            item = new Bitmap[1];
            this.setOneBitmap(0, bit);
            this.isbackground = false;
        }
        catch (Exception e)
        {
            LogHelper.D.e("new XItem error!", e);
        }
    }

    public XItem(Bitmap bit, int frameWidth, int frameHeight, boolean isRote)
    {
        this.item_width = frameWidth;
        this.item_height = frameHeight;
        this.isbackground = false;
        try
        {
            setBitmap(bit, this.item_width, this.item_height, isRote);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogHelper.D.e("new XItem error!", e);
        }
    }

    /**
     * Must run after the parent object has been set, because setPos reads the parent's top-left
     * corner.
     */
    public void XItem_init()
    {
        setPos();
        setInited(true);

    }

    /**
     * The clone is shallow, so the copy shares its bitmap array and frame sequence with the
     * original. Destroying one recycles the other's frames too.
     */
    public XItem getClone() throws CloneNotSupportedException
    {
        XItem i = (XItem) clone();
        return i;
    }

    public void setBitmap(Bitmap bit, int frameWidth, int frameHeight, boolean isRote)
    {
        final int img_x = bit.getWidth();

        final int img_y = bit.getHeight();
        // The sheet size must be an exact multiple of the frame size. Otherwise the error is
        // logged and the current frames are kept.
        if (img_x % frameWidth != 0 || img_y % frameHeight != 0)
        {
            try
            {
                throw new Exception();
            }
            catch (Exception e)
            {
                LogHelper.D.e("may be wrong size", e);
                return;
            }
        }
        // Example: a 300x200 sheet with 100x100 frames gives a 3x2 grid and six frames. Frame 4 is
        // cut at x = 4 % 3 * 100 = 100 and y = 4 / 3 * 100 = 100.
        final int grid_x = img_x / frameWidth, grid_y = img_y / frameHeight;
        item = new Bitmap[grid_x * grid_y];
        framesequence = new int[grid_x * grid_y];
        for (int i = 0; i < item.length; i++)
        {
            if (isRote)
            {
                Bitmap item_small = Bitmap.createBitmap(bit, i % grid_x * frameWidth, i / grid_x * frameHeight, frameWidth, frameHeight);
                // Each cell is rotated by 90 degrees through GamePlay.setTransform, while
                // item_width and item_height keep the unrotated frame size.
                item[i] = GamePlay.setTransform(item_small, 90f);
            }
            else
            {
                item[i] = Bitmap.createBitmap(bit, i % grid_x * frameWidth, i / grid_x * frameHeight, frameWidth, frameHeight);
            }
            framesequence[i] = i;
        }
    }

    /**
     * Also resizes the item to this bitmap. idx must fall within the existing array.
     */
    public void setOneBitmap(int idx, Bitmap bit)
    {
        if (bit != null)
        {
            item[idx] = bit;
            this.item_width = bit.getWidth();
            this.item_height = bit.getHeight();
        }
    }

    public void recycle(int idx)
    {
        recycle_idx = idx;
    }

    public int get_recycle()
    {
        return recycle_idx;
    }

    public int getX()
    {
        return item_x;
    }

    public int getY()
    {
        return item_y;
    }

    public int getWidth()
    {
        return item_width;
    }

    public int getHeight()
    {
        return item_height;
    }

    public void setFrame(int frame)
    {
        frameindex = frame;
    }

    public int getFrame()
    {
        return frameindex;
    }

    public void nextFrame()
    {
        // Example with the sequence {2, 3, 4}: frame 4 wraps to 2, frame 0 (below 2) jumps to 2,
        // and frame 3 steps to 4. A sequence with gaps such as {0, 2} still passes through frame
        // 1.
        if (frameindex < framesequence[0] || frameindex >= (framesequence[framesequence.length - 1]))
        {
            frameindex = framesequence[0];
        }
        else
        {
            frameindex++;
        }
    }

    public void setFrameSequence(int[] sequence)
    {
        if (framesequence != sequence)
        {
            framesequence = sequence;
        }
    }

    public void setPosition(int x, int y)
    {
        this.item_x = x;
        this.item_y = y;
    }

    public void setCenter()
    {
        // Example: a parent at (100, 40) sized 200x100 and a 50x20 item centre the item at (175,
        // 80).
        item_x = _parent_obj.get_posTL()[0] + (_parent_obj.getSize()[0] - item_width) / 2;
        item_y = _parent_obj.get_posTL()[1] + (_parent_obj.getSize()[1] - item_height) / 2;
    }

    public void move(int x, int y)
    {
        this.item_x += x;
        this.item_y += y;
    }

    public int[] getPos()
    {
        // Returns a new array, so editing it does not move the item.
        int ret[] =
        { item_x, item_y };

        return ret;
    }

    public void setRelPos(int[] pos)
    {
        item_rel_x = pos[0];
        item_rel_y = pos[1];
    }

    public void setPos()
    {
        // The relative offsets default to 0, so without setRelPos the item sits at the parent's
        // top-left corner.
        item_x = item_rel_x + get_parent_obj().get_posTL()[0];
        item_y = item_rel_y + get_parent_obj().get_posTL()[1];
    }

    public void destroy()
    {
        if (item != null)
        {
            final int size = item.length;
            for (int itemIdx = 0; itemIdx < size; itemIdx++)
            {
                if (item[itemIdx] != null)
                    item[itemIdx].recycle();
                // The array keeps its length with null entries. Clearing isInited makes the next
                // draw place the item again.
                item[itemIdx] = null;
            }
            isInited = false;
        }
    }

    public void draw(Canvas g, Paint paint)
    {
        if (item == null)
            return;
        if (this.isInited == false)
        {
            this.XItem_init();
        }
        if (!isbackground)
        {
            // frameindex is not range-checked here and must be a valid index into item.
            g.drawBitmap(item[frameindex], item_x, item_y, paint);
        }
        else
        {
            // Background mode scales the frame's src region into dest, so both rects must be set
            // beforehand.
            g.drawBitmap(item[frameindex], src, dest, paint);
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isBitSeted()
    {
        return bitSeted;
    }

    public void setBitSeted(boolean bitSeted)
    {
        this.bitSeted = bitSeted;
    }

    public XObject get_parent_obj()
    {
        return _parent_obj;
    }

    public void set_parent_obj(XObject _parent_obj)
    {
        this._parent_obj = _parent_obj;
    }

    public boolean isInited()
    {
        return isInited;
    }

    public void setInited(boolean isInited)
    {
        this.isInited = isInited;
    }

    private boolean isbackground = false;

    public boolean isIsbackground()
    {
        return isbackground;
    }

    public void setIsbackground(boolean isbackground)
    {
        this.isbackground = isbackground;
    }

    private Rect src = null;
    private Rect dest = null;

    public Rect getSrc()
    {
        return src;
    }

    public void setSrc(Rect src)
    {
        this.src = src;
    }

    public Rect getDest()
    {
        return dest;
    }

    public void setDest(Rect dest)
    {
        this.dest = dest;
    }

    public void setSrc(int l, int t, int r, int b)
    {
        // Writes into the existing src rect, so setSrc(Rect) must have been called first.
        src.left = l;
        src.right = r;
        src.top = t;
        src.bottom = b;
    }

}
