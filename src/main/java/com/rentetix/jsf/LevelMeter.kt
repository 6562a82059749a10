/*
 * Draws five concentric circles whose sizes track how loud the latest input is compared with its
 * recent average. Update stores each level in a 50-slot ring and turns its distance from the
 * ring's average into a 0..1 size. That size goes into a 5-slot ring, and the view is invalidated.
 * onDraw then strokes one circle per slot.
 */
package com.rentetix.jsf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class LevelMeter : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private val oldCount = 50
    private var oldLevelPos = 0
    private var oldLevelDatas = FloatArray(oldCount)

    private val count = 5
    private var sizesPos = 0
    private var sizes = FloatArray(count)

    private val paint: Paint = Paint()

    init {
        paint.color = Color.WHITE
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE
    }

    fun update(level: Float) {
        oldLevelDatas[oldLevelPos] = level
        oldLevelPos = (oldLevelPos + 1) % oldCount

        // Averages all 50 slots, including the initial zeros until the ring has filled once.
        var avgLevel = oldLevelDatas.reduce { sum, value -> sum + value } / oldCount
        // Works out to (level - avg + 20) / 30. A level equal to the average gives about 0.67, and
        // one 10 below gives about 0.33. Anything at or beyond 10 above clamps to 1, and anything
        // at or beyond 20 below clamps to 0.
        avgLevel = (level - avgLevel + 10 - -10) / 30.0f
        if (avgLevel < 0.0f) {
            avgLevel = 0.0f
        }
        if (avgLevel > 1.0f) {
            avgLevel = 1.0f
        }

        sizes[sizesPos] = avgLevel
        sizesPos = (sizesPos + 1) % count

        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Set on every draw, although the paint's other settings are fixed in init.
        paint.isAntiAlias = true
        val x = width / 2f
        val y = height / 2f
        for (i in 0 until count) {
            // Slot order does not matter because every slot is drawn. At size 1 the radius is half
            // the width less 2 pixels.
            canvas?.drawCircle(x, y, width / 2f * sizes[i] - 2, paint)
        }
    }
}
