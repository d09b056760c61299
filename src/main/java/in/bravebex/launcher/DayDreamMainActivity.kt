package `in`.bravebex.launcher

/**
 * The main activity that the Daydream launcher opens.
 */
class DayDreamMainActivity : MainActivity()
