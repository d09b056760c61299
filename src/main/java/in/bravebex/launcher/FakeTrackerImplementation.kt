package `in`.bravebex.launcher

import `in`.bravebex.common.framework.HeadTracker

/**
 * The tracker without a device: the head looks straight ahead unless the screen is dragged, when
 * dragging across the whole screen turns it by half a turn (down the screen looks down).
 */
class FakeTrackerImplementation : HeadTracker {
    private var pitch = 0f
    private var yaw = 0f

    override fun getOrientation(angles: FloatArray) {
        angles[0] = pitch
        angles[1] = yaw
        angles[2] = 0f
    }

    override fun onScreenDrag(dx: Float, dy: Float) {
        pitch = (-dy * Math.PI).toFloat().coerceIn(-HALF_PI, HALF_PI)
        yaw = (-dx * Math.PI).toFloat()
    }

    private companion object {
        const val HALF_PI = (Math.PI / 2).toFloat()
    }
}
