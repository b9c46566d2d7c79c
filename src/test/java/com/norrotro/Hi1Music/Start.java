/*
 * The single test drives a Host by hand: it launches the activity, pumps runOnce until starts
 * stop, then walks the decor view tree with print. Output goes only to standard output.
 */
package com.norrotro.Hi1Music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.StubServer;

/**
 * The app's start under Robolectric (mvn test -Dtest=Start): starts the stub server, launches the
 * launcher activity from the manifest's MAIN/LAUNCHER intent, runs the services that it starts as
 * Android would, and prints what the screen shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		final StubServer stub = StubServer.start(new File("stubs/media"), 8089);
		
		try {
			final Host host = new Host();
			final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
			// The activity class is looked up by name from the launch intent, so the test names no
			// activity itself.
			final Activity activity = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			
			// until nothing has been started for half a second
			for (int quiet = 0; quiet < 50; quiet = host.runOnce() ? 0 : quiet + 1) {
				// The counter resets whenever runOnce started a service, so while services keep
				// starting the loop goes on with no upper bound.
				Thread.sleep(10);
			}
			
			System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
			print(activity.getWindow().getDecorView());
			
			final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			
			// The latest dialog may already be dismissed, so it is printed only while it is
			// showing.
			if ((dialog != null) && dialog.isShowing()) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			}
		} finally {
			stub.stop();
		}
	}
	
	private static void print(final View view) {
		// A list prints its adapter rows through getItemAtPosition, each in its string form, and
		// its child views are not walked.
		if (view instanceof ListView) {
			final ListView list = (ListView)view;
			
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  row " + i + ": " + list.getItemAtPosition(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		} else if (view instanceof AspectRatioImageView) {
			// The sizes come from the last layout pass, not from a fresh measure.
			System.out.println("  header art " + view.getWidth() + "x" + view.getHeight());
		}
	}
}
