/*
 * Draws a row of bars whose heights animate toward volume-driven targets. setVolume randomly picks
 * peak bars with centre-weighted odds, sums a halving falloff from each peak into every bar's
 * target, and queues the difference as a FrameUnit. drawVolume advances each queued unit by a
 * fixed step with a cosine ease and adds the deltas to the bar heights. While running, run
 * reschedules itself every 16 ms to force a redraw, and the bar data is rebuilt whenever the
 * bounds change size.
 */
package com.ralvalor.poc.sdk.ui.conversion.audioview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 类描述：音量
 *
 */
public class VolumeDrawable extends Drawable implements ISwitcher,
        Runnable {

    private static final String TAG = VolumeDrawable.class.getSimpleName();
    /**
     * Added to each FrameUnit's elapsed time per draw call, so the animation advances per frame
     * drawn rather than by wall clock, and late frames slow it down.
     */
    public float DRAW_INTERVAL = 0.016f;

    private Paint mPaint;
    private boolean mEnable = true;
    private boolean mIsRunning;
    private boolean mInited;
    private int mMinHeight;
    private int mLineWidth;
    private int mStepWidth;
    private int mViewHeight;
    private int mViewWidth;
    private int mLineCount;
    /**
     * Counts consecutive quiet calls to setVolume; while it is 1 or 2 the call returns early, so
     * quiet input refreshes targets only every third call.
     */
    private int mLowMode;
    private RectF mDrawRect;
    private List<LineData> mDatas;
    private SparseArray<Double> mRandomCaches;
    private SparseArray<Double> mHeightCaches;
    /**
     * Set to lineCount^4 so the weight 18*index^4 peaks at 18/16 for the centre bar.
     */
    private double mDenominator;
    private float[] mFactorHeights;
    private int[] mLineLocations;
    private boolean[] mSelected;
    private FrameUnitPool mFrameUnitPool;

    /**
     * 每一根柱子的绘制单元
     */
    public class LineData{
        public int x;
        public int y;
        public int width;
        /**
         * Height actually drawn; only drawVolume changes it.
         */
        public float height;
        /**
         * Target from the last setVolume. Each new FrameUnit carries the difference from it, so
         * units still running overlap and their changes add up.
         */
        public float lastHeight;
        public List<FrameUnit> timelist;
    }

    /**
     * 渐变效果绘制单元
     */
    public class FrameUnit{
        public float elapsed;
        public float duration;
        /**
         * Total height change the unit applies over its duration.
         */
        public float change;
        /**
         * Portion of change already applied, so each frame adds only the new increment.
         */
        public float easedValue;
    }

    /**
     * 渐变效果绘制单元的对象池
     */
    public class FrameUnitPool extends ObjectPool<FrameUnit> {

        @Override
        protected FrameUnit createNewObject() {
            return new FrameUnit();
        }
    }

    public VolumeDrawable(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(GlobalContext.getContext().getResources().getColor(R.color.common_main_color));
        mDrawRect = new RectF();
        mRandomCaches = new SparseArray<Double>();
        mHeightCaches = new SparseArray<Double>();
    }
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(getBounds());
        long t = System.currentTimeMillis();
        drawVolume(canvas);
        LogUtils.ILog(TAG, "draw volume: " + (System.currentTimeMillis() - t) + " ms");
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Only a size change rebuilds the bars. A move keeps the animation state, because
        // drawVolume adds the bounds' left and top at draw time.
        if (right - left != mViewWidth || bottom - top != mViewHeight) {
            mViewWidth = right - left;
            mViewHeight = bottom - top;
            mInited = false;
            init();
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    /**
     * 设置绘制的波纹单元的宽度
     *
     * @param width 宽度
     */
    public void setLineWidth(int width) {
        this.mLineWidth = width;
    }

    /**
     * 设置绘制的波纹单元之间的间距
     *
     * @param space 间距
     */
    public void setStepWidth(int space) {
        this.mStepWidth = space;
    }

    /**
     * 设置绘制的波纹单元的最小高度
     *
     * @param height 高度
     */
    public void setMinHeight(int height) {
        this.mMinHeight = height;
    }

    /**
     * 根据View的宽高，以及单元的间距来初始化数据
     */
    private void init() {
        if (!mInited) {

            mLineCount = mViewWidth / (mLineWidth + mStepWidth);
            mFrameUnitPool = new FrameUnitPool();

            mDenominator = Math.pow(mLineCount, 4);
            int x = (mViewWidth - (mLineWidth + mStepWidth) * mLineCount) / 2;
            mDatas = new ArrayList<LineData>();

            for (int i = 0; i < mLineCount; i++) {
                LineData data = new LineData();
                data.x = x;
                data.y = mViewHeight / 2;
                data.width = mLineWidth;
                data.height = mMinHeight;
                data.lastHeight = mMinHeight;
                data.timelist = new ArrayList<FrameUnit>();
                mDatas.add(data);
                x += mLineWidth + mStepWidth;
            }

            mSelected = new boolean[mLineCount];
            int count = mLineCount;
            // The floor of 62 leaves room for the roughly 53 peak heights setVolume can compute at
            // full volume, even when there are fewer bars.
            if (count < 62) {
                count = 62;
            }
            mFactorHeights = new float[count];
            mLineLocations = new int[count];
            mInited = true;
            LogUtils.ILog(TAG, "init w: " + mLineWidth + " h: " + mMinHeight
                    + " s: " + mStepWidth);
        }
    }

    /**
     * 获取索引对应的权重值（18 * index^4），带缓存
     *
     * @param index 索引
     * @return double
     */
    private double getRandomValue(int index) {
        if (mRandomCaches.indexOfKey(index) >= 0) {
            return mRandomCaches.get(index);
        }
        double m = 18 * Math.pow(index, 4);
        mRandomCaches.put(index, m);
        return m;
    }

    /**
     * 获取高度衰减值（0.5^index），带缓存
     *
     * @param index 索引
     * @return double
     */
    private double getHeightValue(int index) {
        if (mHeightCaches.indexOfKey(index) >= 0) {
            return mHeightCaches.get(index);
        }
        double m = Math.pow(0.5, index);
        mHeightCaches.put(index, m);
        return m;
    }

    /**
     * 根据音量值设置音量
     *
     * @param volume 音量
     */
    public void setVolume(int volume) {
        init();
        LogUtils.ILog(TAG, "vol: " + volume);
        if (mEnable == false) {
            mEnable = true;
            mPaint.setColor(GlobalContext.getContext().getResources().getColor(R.color.common_main_color));
        }
        // Volume 4 gives v 0.5, and anything from 5 upward is capped at 0.6.
        float v = (float)(volume / 8.0);
        if (v > 0.6f) {
            v = 0.6f;
        }

        float factor = mLineCount / 2;
        float vol = v;
        // Only volume 0 or below lands here. Selection odds then use 0.1 and heights use 0.05,
        // giving at most two peaks about 0.29 of the view height tall.
        if (v < 0.1f) {
            if (mLowMode > 0 && mLowMode < 3) {
                ++mLowMode;
                return;
            }
            mLowMode = 0;
            vol = 0.1f;

            ++mLowMode;
            v = 0.05f;
        } else {
            // The +2 offset puts loud input far above quiet input: v 0.5 becomes 2.5, so factm is
            // 49 to 51 and h is about 1.09 times the view height.
            v += 2;
            mLowMode = 0;
        }

        // 分别找出两边不同的bool值
        for (int i = 0; i < mLineCount; ++i) {
            if (i < factor) {
                // The odds are vol*(weight+0.05) as a percentage. With 20 bars and vol 0.5, bar 0
                // gets 2% and bar 10 gets 58%.
                mSelected[i] = randomBool((int) (vol * (getRandomValue(i) / mDenominator + 0.05f) * 100));
            } else {
                mSelected[i] = randomBool((int) (vol * (getRandomValue(i - mLineCount) / mDenominator + 0.05f) * 100));
            }
        }

        // getRandom()%3-1 adds -1, 0 or 1; a result of 0 or less is raised to 1 so at least one
        // peak height exists.
        int factm = (int) (20.0f * v) + getRandom() % 3 - 1;
        if (factm <= 0) {
            factm = 1;
        }
        float h = 0.8f * ((float) Math.pow(v, 0.333f) * mViewHeight);
        // 计算每个变量的高度尺寸
        for (int i = 0; i < factm && i < mFactorHeights.length; ++i) {
            if (i < factor) {
                // Indexed by peak order j rather than bar position; j 0 has weight 0 and so gets
                // h*0.05*10, half of h.
                mFactorHeights[i] = (float)(h * (getRandomValue(i) / mDenominator + 0.05f) * 10);
            } else {
                mFactorHeights[i] = (float)(h * (getRandomValue(i - mLineCount) / mDenominator + 0.05f) * 10);
            }
        }
        // 计算每个变量的位置
        int size = 0;
        for (int i = 0; i < mLineCount; ++i) {
            if (mSelected[i]) {
                mLineLocations[size++] = i;
            }
        }
        if (size > 1) {
            // Up to 30 random swaps shuffle the selected indices, so the peaks used are a random
            // subset rather than the leftmost selected bars.
            int count = Math.min(30, size);
            for (int i = 0; i < count; ++i) {
                int m = getRandom() % size;
                int n = getRandom() % size;
                if (m == n) {
                    n = (n + 1) % size;
                }
                int t = mLineLocations[m];
                mLineLocations[m] = mLineLocations[n];
                mLineLocations[n] = t;
            }
        }
        // Peaks are capped by how many bars were selected; with none selected, every target is
        // just the minimum height.
        int factm2 = Math.min(factm, size);
        LogUtils.ILog(TAG, "factm: " + factm2);
        for (int i = 0; i < mLineCount; ++i) {
            float f = mMinHeight;
            for (int j = 0; j < factm2; j++) {
                int location = mLineLocations[j];
                int signposts = Math.abs(location - i);
                // A peak of 40 at bar 5 adds 40 to bar 5, 20 to bars 4 and 6, and 10 to bars 3 and
                // 7, halving with each step away.
                f += mFactorHeights[j] * getHeightValue(signposts);
            }
            if (f > mViewHeight) {
                f = mViewHeight;
            }
            LineData data = mDatas.get(i);
            List<FrameUnit> time = data.timelist;
            float nf = f;
            // Changes under one pixel queue nothing but still update lastHeight. Falls take 0.3 s
            // and rises 0.135 s, so bars jump up quickly and sink slowly.
            if (Math.abs(f - data.lastHeight) >= 1) {
                float duration = f < data.lastHeight ? 0.3f : 0.135f;
                FrameUnit unit = mFrameUnitPool.getObject();
                unit.change = f - data.lastHeight;
                unit.duration = duration;
                unit.easedValue = 0;
                unit.elapsed = 0;
                time.add(unit);
            }
            data.lastHeight = nf;
        }
    }

    /**
     * 画图音频图形
     *
     * @param canvas 画布
     */
    private void drawVolume(Canvas canvas) {
        Rect bound = getBounds();
        for (int i = 0; i < mLineCount; ++i) {
            LineData data = mDatas.get(i);
            List<FrameUnit> times = data.timelist;
            float val = 0;
            float nh = 0;
            for (int j = 0; j < times.size(); ++j) {
                FrameUnit unit = times.get(j);
                unit.elapsed += DRAW_INTERVAL;
                float newvalue = 0;
                // Once past its duration, the unit adds whatever it has not yet applied, so each
                // unit contributes exactly its change in total; j-- keeps the loop on the element
                // shifted into slot j.
                if (unit.elapsed > unit.duration) {
                    newvalue = unit.change - unit.easedValue;
                    mFrameUnitPool.removeObject(times.remove(j--));
                } else {
                    // This is a half-cosine ease, c/2*(1-cos(pi*t/d)), running from 0 at t 0 to c
                    // at t d; only the increment since the previous frame is added.
                    newvalue = (float) quartInOut(unit.elapsed, 0, unit.change, unit.duration);
                    float laster = unit.easedValue;
                    unit.easedValue = newvalue;
                    newvalue = newvalue - laster;
                }
                val += newvalue;
            }
            // The units' summed deltas move the bar but never below the minimum height; with no
            // units left, a bar under the minimum is reset to it.
            if (val != 0) {
                nh = data.height + val;
                if (nh < mMinHeight) {
                    nh = mMinHeight;
                }
                data.height = nh;
            } else if ((times.size() == 0) && (data.height < mMinHeight)) {
                data.height = (mMinHeight);
            }
            mDrawRect.left = data.x + bound.left;
            mDrawRect.top = data.y - data.height / 2 + bound.top;
            mDrawRect.right = mDrawRect.left + mLineWidth;
            mDrawRect.bottom = mDrawRect.top + data.height;
            canvas.drawRect(mDrawRect, mPaint);
        }
    }

    /**
     * 根据百分比随机返回bool值
     *
     * @param b 百分比
     * @return 返回bool
     */
    private boolean randomBool(int b) {
        if (b <= 0) {
            return false;
        } else if (b < 100) {
            // b is a percentage compared in tenths: b 58 is true when a value in 0..999 falls
            // below 580, and b of 100 or more is always true.
            if (getRandom() % 1000 >= b * 10) {
                return false;
            }
        }
        return true;
    }

    private double quartInOut(double t, double b, double c, double d) {
        return -c / 2 * (Math.cos(Math.PI * t / d) - 1) + b;
    }

    static Random random = null;
    /**
     * 获取随机数
     *
     * @return 随机数
     */
    public int getRandom() {
        if (random == null)
            random = new Random(System.currentTimeMillis());
        return Math.abs(random.nextInt());
    }

    @Override
    public void run() {
        // Dropping the pending tick first keeps a single 16 ms loop; once mIsRunning is false, the
        // loop ends without rescheduling.
        unscheduleSelf(this);
        if (mIsRunning) {
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + 16);
        }
    }

    @Override
    public void start() {
        stop();
        mIsRunning = true;
        run();
    }

    @Override
    public void stop() {
        mIsRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public void release() {
        stop();
        if (mFrameUnitPool != null) {
            mFrameUnitPool.release();
        }
    }
}
