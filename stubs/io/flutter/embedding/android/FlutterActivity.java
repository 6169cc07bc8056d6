/*
 * Stand-in for Flutter's FlutterActivity (not served by any registry here). Like the host, its
 * onCreate creates the engine and hands it to configureFlutterEngine; there is no Dart VM or UI.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    /** The engine made in onCreate, through which the start and the tests play the Dart side. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
