/*
 * Timer task that calls update on its PreferencesHolder each time the timer runs it.
 */
package com.sellaza.vox;

import java.util.TimerTask;

public class UpdateTask extends TimerTask{
    private PreferencesHolder target;

    public UpdateTask(PreferencesHolder target){
        this.target = target;
    }
    @Override
    public void run() {
        target.update();
    }
}
