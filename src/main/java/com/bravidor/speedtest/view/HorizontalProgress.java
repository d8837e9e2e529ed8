/*
 * Draws a horizontal bar with an arrow-shaped head that grows from its start width toward a length
 * derived from a bandwidth value, with a label before the bar and a second label trailing the
 * head. setNetWorkBandWidth turns the value into a pixel target, and startDrawing then runs two
 * things at once: a color animation from the start through the middle to the end color, and a
 * worker thread that moves the head by pace pixels about every 20 ms and posts redraws. onDraw
 * reads the deltaX and flags that this thread writes. When the head passes the target the thread
 * stops, the color freezes and the finish listener is called.
 */
package com.bravidor.speedtest.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.bravidor.speedtest.R;
import com.bravidor.utils.DensityUtil;

public class HorizontalProgress extends View {

	private String text;
	private int textPaddingLeft;
	private int rearPaddingLeft;
	/**
	 * Upper bound for bandwidth values; larger inputs are clamped to it.
	 */
	private float MAX = 50;
	private float perPaceBandWidth;// 每梯度的带宽

	private float textSize;
	private Path mPath;
	private Paint mPaint = null;
	private Paint textPaint;
	private Paint valuePaint;
	/**
	 * Current x of the base of the bar's head, written by the worker thread and read by onDraw,
	 * hence volatile.
	 */
	private volatile int deltaX;
	private int originX;
	private int originY;
	/**
	 * Width of the arrow tip beyond deltaX, so the bar reaches deltaX + cap.
	 */
	private int cap;
	private int height;
	private Context mContext;
	/**
	 * Set when a run reaches its target; it stops further color updates and makes the next
	 * startDrawing rewind deltaX.
	 */
	private volatile boolean isChangeColor;
	private float thresHold;
	private int width;
	private int startColor;
	private int endColor;
	private int middleColor;

	private int colorGradientTiming;

	private Path textPath;
	private int length;// 实际绘制的最大长度

	private float baseOffset;// 进度条的基础偏移量

	private int pace;//每次绘制的改变的像素值

	private OnProgressFinishListener mListener;

	/**
	 * 是否在绘制进度,也就是说什么时候应该绘制进度，从开始动画开始应该就是onDraw方法
	 * 绘制的一直是进度，停止唯一的标准是进度条已经到头，也就是绘制到最后了
	 * */
	private volatile boolean isProgressMoving;

	/**
	 * 除去进度之外的文字是否在上下移动,如果在移动则为true
	 * */
	private boolean isTextMoving;

	/**
	 * 进度结束后除去进度之外的文字是否显示出来，如果没有显示则为true
	 * */
	private boolean isTextDisappear;
	private String rearText;
	private int count;
	/**
	 * Start width captured in init and used to rewind deltaX before a repeat run.
	 */
	private float firstDelta;
	private float textBaseY;

	public HorizontalProgress(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public HorizontalProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HorizontalProgress);
		parseAttributes(a);
		init();
	}

	public HorizontalProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.HorizontalProgress);
		parseAttributes(a);
		init();
	}



	public int getEndColor() {
		return endColor;
	}

	public int getMiddleColor() {
		return middleColor;
	}

	public String getRearText() {
		return rearText;
	}

	public int getStartColor() {
		return startColor;
	}

	public String getText() {
		return text;
	}

	public float getThresHold() {
		return thresHold;
	}

	private void init() {
		isChangeColor = false;
		mPaint = new Paint();
		// The styled constructors parse attributes before init, so deltaX already holds startWidth
		// here; with the context-only constructor it is 0.
		firstDelta = deltaX;
		originX = 0;
		originY = 0;
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(5);
		mPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		// textSize stays 0 with the context-only constructor, because no attributes are parsed
		// there.
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.SERIF);

		valuePaint = new Paint();
		valuePaint.setAntiAlias(true);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTextSize(textSize);
		valuePaint.setTypeface(Typeface.SERIF);
		mPath = new Path();
		textPath = new Path();
		isProgressMoving = false;
		isTextMoving = false;
		isTextDisappear = true;
		// One bandwidth unit is 5 dp of bar; baseOffset gives every run 25 units of length up
		// front, and length caps the bar at 240 dp.
		perPaceBandWidth = DensityUtil.dip2px(mContext, 5);
		length = DensityUtil.dip2px(mContext, 240);
		baseOffset = perPaceBandWidth * 25;
		count = 0;
	}

	public boolean isTextDisappear() {
		return isTextDisappear;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 进度条
		mPath.moveTo(originX, originY);
		mPath.lineTo(deltaX, originY);
		mPath.lineTo(deltaX + cap, height / 2);
		mPath.lineTo(deltaX, height);
		mPath.lineTo(originX, height);
		mPath.close();
		canvas.drawPath(mPath, mPaint);

		// 绘制进度前文字
		if (text != null) {
			canvas.drawText(text, textPaddingLeft, textBaseY, textPaint);
		}

		// 绘制进度后文字
		if (isProgressMoving) {// 这是进度条开始移动之后进度后文字的绘制方法
			// The trailing label appears only once the head has passed rearPaddingLeft.
			if (deltaX + cap > rearPaddingLeft) {
				textPath.lineTo(deltaX + cap, textBaseY);
				float rearTextWidth = valuePaint.measureText(rearText);
				// textPath starts at x 0, so this offset is an x position and the label ends 2 *
				// cap left of deltaX; for example deltaX 300, cap 10 and label width 60 place it
				// from 220 to 280.
				canvas.drawTextOnPath(rearText, textPath, deltaX - cap - rearTextWidth
						- cap, 0, valuePaint);
			}
			mPath.reset();
		} else {
			// After a run ends, the trailing label stays at the final head position unless
			// isTextDisappear is true.
			if (!isTextDisappear) {// 这是进度条结束之后进度后文字的绘制方法
				textPath.lineTo(deltaX + cap, textBaseY);
				float rearTextWidth = valuePaint.measureText(rearText);
				canvas.drawTextOnPath(rearText, textPath, deltaX - cap - rearTextWidth
						- cap, 0, valuePaint);
			}
		}
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;

		// 计算文字的基线位置
		Paint.FontMetrics fontMetrics = valuePaint.getFontMetrics();
		// 取得字体的高度
		float fontHeight = (fontMetrics.bottom - fontMetrics.top);
		// This centres the text vertically. Example: height 60, top -30, bottom 8 gives fontHeight
		// 38 and a baseline of 60 - 11 - 8 = 41.
		textBaseY = height - (height - fontHeight) / 2 - fontMetrics.bottom;
		textPath.moveTo(0, textBaseY);

		// Turning this on once the view has a size lets onDraw begin drawing the trailing label.
		isProgressMoving = true;
	}

	private void parseAttributes(TypedArray a) {
		// Missing attributes take the defaults given here.
		deltaX = (int) a.getDimension(R.styleable.HorizontalProgress_startWidth, 0);
		cap = (int) a.getDimension(R.styleable.HorizontalProgress_cap, 0);
		textSize = a.getDimension(R.styleable.HorizontalProgress_textSize, 0);
		textPaddingLeft = (int) a.getDimension(R.styleable.HorizontalProgress_textPaddingLeft, 10);
		rearPaddingLeft = (int) a.getDimension(R.styleable.HorizontalProgress_rearPaddingLeft, 150);
		colorGradientTiming = a.getInt(R.styleable.HorizontalProgress_gradientTiming, 3000);
		pace = (int) a.getDimension(R.styleable.HorizontalProgress_pace, 3);
		a.recycle();
	}

	public void setColor(int color) {
		this.mPaint.setColor(color);
	}

	public void setEndColor(int endColor) {
		this.endColor = endColor;
	}

	public void setMiddleColor(int middleColor) {
		this.middleColor = middleColor;
	}

	/**
	 * 用于设置进度结束的listener
	 * 
	 * @param listener
	 *            OnProgressFinishListener类型的对象
	 * */
	public void setOnProgressFinishListener(OnProgressFinishListener listener) {
		this.mListener = listener;
	}

	/**
	 * 设置网络带宽.网络带宽的设置决定了进度条的绘制
	 * 
	 * @param bandWidth
	 *            网络带宽
	 * */
	public void setNetWorkBandWidth(float bandWidth) {
		if (bandWidth > MAX) {
			/** 设置了最大的值 **/
			bandWidth = MAX;
		}
		// Example at a density where 5 dp is 10 px: bandwidth 20 gives 200 + 250 = 450 px; with
		// cap 20 the limit is 480 - 40 = 440, so the target becomes 440.
		float totalPixels = bandWidth * perPaceBandWidth + baseOffset;
		Log.e("width = ", this.width + "");
		// The limit leaves room for the tip, which the worker thread counts twice when it tests
		// for the end.
		if (totalPixels > length - cap * 2) {
			totalPixels = length - cap * 2;
		}
		startDrawing(totalPixels);
	}

	/**
	 * 
	 * @param totalPixels
	 *            这个变量的作用是用来设定进度条结束的位置.保证进度条长度能随着带宽的变化而变化
	 * */
	private void startDrawing(final float totalPixels) {
		// A finished run left the head at its end: the next one starts again from the start width.
		if (isChangeColor) {
			deltaX = (int) firstDelta;
			isChangeColor = false;
			isProgressMoving = true;
		}
		ValueAnimator colorAnimation = ValueAnimator.ofObject(
				new ArgbEvaluator(), startColor, middleColor, endColor);
		colorAnimation
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						// After a run has finished, later animation frames leave the paint alone,
						// so the bar keeps its last color.
						if (!isChangeColor && isProgressMoving) {
							int animatedColor = (Integer) animator
									.getAnimatedValue();
							mPaint.setColor(animatedColor);
						}
					}
				});
		colorAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		colorAnimation.setDuration(colorGradientTiming).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// The run ends when deltaX plus twice cap passes the target; the listener is
					// called without a null check, so it must be set beforehand.
					if (cap + deltaX + cap > totalPixels) {
						isChangeColor = true;
						isProgressMoving = false;
						mListener.onProgressFinish();
						break;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// With the 440 px target above, cap 20, pace 3 and a 0 start, deltaX must pass
					// 400, which takes 134 steps, roughly 2.7 seconds.
					deltaX += pace;

					// Redraws are posted only while the bar is moving.
					if (isProgressMoving) {
						postInvalidate();
					}
				}
			}
		}).start();
	}

	/**
	 * 设置进度后文字
	 * */
	public void setRearText(String rearText) {
		this.rearText = rearText;
	}

	public void setStartColor(int startColor) {
		this.startColor = startColor;
	}

	public void setStartMiddleEndColor(int sColor, int mColor, int eColor) {
		this.startColor = sColor;
		this.middleColor = mColor;
		this.endColor = eColor;
	}

	/**
	 * 设置进度前文字
	 * */
	public void setText(String str) {
		// A null label is replaced by a fixed placeholder text.
		text = str != null ? str : "未知";
	}

	public void setTextDisappear(boolean isTextDisappear) {
		this.isTextDisappear = isTextDisappear;
	}

	public void setThresHold(float thresHold) {
		this.thresHold = thresHold;
	}

	/**
	 * 设置进度监听器
	 * 
	 * */
	public static interface OnProgressFinishListener {
		/**
		 * 进度结束
		 * */
		public void onProgressFinish();
	}

}
