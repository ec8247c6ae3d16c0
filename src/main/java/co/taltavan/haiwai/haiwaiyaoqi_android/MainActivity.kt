/*
 * Hosts the Flutter UI full-screen. It keeps the display awake, hides the status and navigation
 * bars in sticky immersive mode, and attaches six native plugins to the engine. The same immersive
 * flag set is applied in onCreate and again each time the window regains focus, so both places
 * must change together.
 */
package co.taltavan.haiwai.haiwaiyaoqi_android

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays awake only while this activity's window is visible; the flag is never
        // cleared here.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 沉浸式：隐藏状态栏与导航栏（immersive-sticky），布局铺满全屏
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // A new instance of each plugin is created whenever the engine is configured; each one
        // gets its channels when the engine attaches it.
        flutterEngine.plugins.add(OsaiPlugin())
        flutterEngine.plugins.add(QihuaScalePlugin())
        flutterEngine.plugins.add(UsbPrinterPlugin())
        flutterEngine.plugins.add(NativeSerialPlugin())
        flutterEngine.plugins.add(UsbCameraPlugin())
        flutterEngine.plugins.add(UvcFramePlugin())
    }

    // 沉浸式状态可能被手势打断 → 拿回焦点时再打一次
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again only when focus returns; losing focus leaves the flags
        // untouched.
        if (hasFocus) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
}
