// Sustituto del embedding Android de Flutter, que ningún registro sirve: una Activity que al
// arrancar crea su motor y se lo pasa a configureFlutterEngine, como la de Flutter.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** El motor: el lado Dart llega al código nativo por su mensajero. */
    val engine = FlutterEngine()

    /**
     * Unlike Flutter's, this only configures the engine; no Dart code runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
