/*
 * Lets a caller queue a Runnable to run once the view is attached.
 */
package com.FenteLio.best.voice.fx.funny.effects.ui;

public interface RunOnAttach {
    void runOnAttach(Runnable run);
}
