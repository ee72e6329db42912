/*
 * Draws a row of four evenly spaced dots, each swelling and fading a translucent halo in turn, as
 * an endless loader. onSizeChanged derives both radii from the height, and onDraw advances a clock
 * by the real time since the last frame, draws every dot and then schedules the next frame.
 */
package info.autoline.autoline.activity.main.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.CycleInterpolator
import info.autoline.autoline.R

class AutolineLoaderView : View {

	private val animationCyclePeriod = 3000
	private val circleAnimationCyclePeriod = 2000
	private var animatioTime = 0f
	private val animationInterpolator = AccelerateDecelerateInterpolator()
	private val cycleInterpolator = CycleInterpolator(0.5f)

	private var circles = arrayOf(Circle(0), Circle(200), Circle(400), Circle(600))
	private var holoRadius = 0f
	private var circleRadius = 0f
	private var lastTime = System.currentTimeMillis()
	private val tmpRect = Rect()
	private val tmpRectF = RectF()
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private var circleColor = resources.getColor(R.color.loaderView)
	private var holoColor = resources.getColor(R.color.loaderViewHolo)
	private var logoPadding: Int = 0

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

	}

	@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		// A full halo spans the whole height; dots are 40% of that, so a height of 50 gives radii
		// 25 and 10.
		holoRadius = height.toFloat() / 2
		circleRadius = holoRadius * .4f
	}

	override fun onDraw(c: Canvas) {
		super.onDraw(c)

		var now = System.currentTimeMillis()
		var dtTime = now - lastTime
		animatioTime += dtTime.toFloat()
		// The modulo keeps the clock inside one period even after a long gap between frames, e.g.
		// 7400 becomes 1400.
		if (animatioTime > animationCyclePeriod) {
			animatioTime %= animationCyclePeriod.toFloat()
		}

		lastTime = now

		// The gap between centres puts the first and last dot holoRadius from the edges: width 400
		// and height 40 give (400-40)/3 = 120 and centres 20, 140, 260, 380.
		val distance = (width - holoRadius * 2) / (circles.size - 1)
		var i = 0
		for (circle in circles) {
			// Each halo runs for 2000 ms from its own delay, so the last ends at 2600 and the rest
			// of the 3000 ms period has no halo.
			if (animatioTime - circle.animStartDelay > 0 && animatioTime - circle.animStartDelay < circleAnimationCyclePeriod) {
				// CycleInterpolator(0.5) maps t in 0..1 to sin(pi*t), rising to 1 and back to 0;
				// clock 1400 on the 400 ms dot gives t 0.5, full radius and alpha 100.
				val time = cycleInterpolator.getInterpolation((animatioTime - circle.animStartDelay) / circleAnimationCyclePeriod)
				val alpha = animationInterpolator.getInterpolation(time)
				paint.color = holoColor
				paint.alpha = (100 * alpha).toInt()
				c.drawCircle(i * distance + holoRadius, height.toFloat() / 2, holoRadius * alpha, paint)
				paint.alpha = 255
			}
			paint.color = circleColor
			c.drawCircle(i * distance + holoRadius, height / 2f, circleRadius, paint)
			i++
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			postInvalidateOnAnimation()
		} else {
			postInvalidate()
		}
	}

	internal class Circle(val animStartDelay: Int, var animationTime: Float = 0f, var animationStarted: Boolean = false)

}
