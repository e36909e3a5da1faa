// Stand-in for the cocos2d-x engine's GL view: it keeps the values that the Java side and the
// game exchange, in one store that both sides read and write (in a run, a test plays the game
// through the same methods). No renderer and no GL thread are started.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    private void put(String key, Object value) {
        if (value == null)
            values.remove(key);
        else
            values.put(key, value);
    }

    public void SendBooleanToCocos(String key, boolean value) {
        put(key, value);
    }

    public void SendIntegerToCocos(String key, int value) {
        put(key, value);
    }

    public void SendStringToCocos(String key, String value) {
        put(key, value);
    }

    public boolean GetBooleanFromCocos(String key) {
        Object v = values.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public int GetIntegerFromCocos(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public double GetDoubleFromCocos(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    public String GetStringFromCocos(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : "";
    }

    // GLSurfaceView hands the surface to its GL thread; there is none here.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
