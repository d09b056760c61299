/*
 * Builds the scene-based main screen. It sets a skybox, picks a root scene from the intent's
 * "root" extra and shows it. Then it registers three sounds and loads them. The resource, scene
 * and sound managers are used only after super.onCreate has run.
 */
package `in`.bravebex.launcher

import android.content.Intent
import android.os.Bundle

import `in`.bravebex.common.framework.SceneActivity
import `in`.bravebex.video.scenes.PluginsListScene
import `in`.bravebex.video.scenes.VideoFolderListScene
import `in`.bravebex.video.scenes.VideoListScene
import `in`.bravebex.video.service.PluginsService

open class MainActivity : SceneActivity(FakeTrackerImplementation()) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resourcesManager.setSkybox(
                R.drawable.skybox_whand_left,
                R.drawable.skybox_whand_right,
                R.drawable.skybox_whand_tn,
                "http://www.geforce.com/hardware/technology/ansel/ansel-image-gallery")

        // This scene is built every time but is shown only when the extra is missing or unmatched.
        val scene = VideoListScene(sceneManager, resourcesManager, soundManager)
        scene.setHomeVisible(false)

        // The launch extra "root" picks the folders or the plug-ins list instead of the video list.
        val rootScene = when (intent?.getStringExtra("root")) {
            "folders" -> object : VideoFolderListScene() {}
            "plugins" -> {
                // Only the plug-ins root starts PluginsService, before its scene is created.
                startService(Intent(this, PluginsService::class.java))
                object : PluginsListScene() {}
            }
            else -> scene
        }
        sceneManager.showScene(rootScene)
        soundManager.apply {
            addSound("click.mp3")
            addSound("click2.mp3")
            addSound("camera_click.ogg")
            // All three addSound calls come before loadSounds, so every sound is registered when
            // loading starts.
            loadSounds(this@MainActivity)
        }
    }
}
