// Stand-in for the cocos2d-x engine's activity: a plain Activity whose GL thread is a handler thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {
    private HandlerThread glThread;
    private Handler glHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    @Override
    protected void onDestroy() {
        glThread.quitSafely();
        super.onDestroy();
    }

    /**
     * cocos2d-x queues this on its GLSurfaceView's render thread, not a handler thread.
     */
    public void runOnGLThread(Runnable runnable) {
        glHandler.post(runnable);
    }

    public Looper getGLLooper() {
        return glThread.getLooper();
    }
}
