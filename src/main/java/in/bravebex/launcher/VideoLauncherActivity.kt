/*
 * Fills a stack of launch steps before the base onCreate runs. The order is initial, setup only if
 * required, loading, then preparation only if not ready. The last step pushed is on top.
 */
package `in`.bravebex.launcher

import android.os.Bundle

import java.util.Stack

open class VideoLauncherActivity : LauncherActivityBase()  {

    override val launchSteps = Stack<LaunchStep>()

    override fun onCreate(savedInstanceState: Bundle?) {
        launchSteps.push(super.createInitialStep())
        if (super.isSetupRequired()) {
            launchSteps.push(super.createSetupStep())
        }
        launchSteps.push(super.createLoadingStep(true))
        if (!isReady()) {
            launchSteps.push(super.createPreparationStep())
        }
        // All steps are pushed before this call, so the base class sees the finished stack.
        super.onCreate(savedInstanceState)
    }
}
