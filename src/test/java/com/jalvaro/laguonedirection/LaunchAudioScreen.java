/*
 * Builds the Audio496465 screen and prints what its list holds rather than asserting anything, so
 * it passes whatever tracks are listed.
 */
package com.jalvaro.laguonedirection;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: opens Audio496465 under Robolectric, its host here, lets the services that it
 * asks for run, and prints the tracks that the screen lists. Run with
 * mvn -q test -Dtest=LaunchAudioScreen
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAudioScreen {
    @Test
    public void launch() {
        AndroidHost.reset();
        AndroidHost.bindable(AudioCacheService.class);
        Audio496465 screen = Robolectric.buildActivity(Audio496465.class).setup().get();
        // Runs after setup so that the services the screen started or bound have done their work
        // before the list is read.
        AndroidHost.run();
        ListView list = screen.getListView();
        System.out.println("Audio496465 lists " + list.getCount() + " tracks:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
