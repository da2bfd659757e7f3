/*
 * Resolves the app's launcher activity from the manifest by querying ACTION_MAIN with
 * CATEGORY_LAUNCHER in the app's own package, builds it through setup() and walks its decor view
 * tree. TextViews print their text, a ListView prints one line per row, and other ViewGroups are
 * entered child by child. Hidden views are skipped together with their whole subtree.
 */
package com.solnovan.bayitcam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: finds the launcher activity through the
 * manifest, opens it and prints what its screen shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match and throws IndexOutOfBoundsException when the manifest declares no
		// launcher.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class))
				.setup().get();
		System.out.println("Launcher: " + launcher.activityInfo.name);
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// INVISIBLE and GONE both stop here, so nothing under a hidden container is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button and EditText extend TextView, so they print their text in this branch.
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(indent + "List (" + list.getCount() + " rows)");
			for (int i = 0; i < list.getCount(); i++) {
				// Newlines are flattened so each row stays on a single output line.
				System.out.println(indent + "  " + list.getItemAtPosition(i).toString().replace('\n', ' '));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The indent is passed on unchanged, so nested views print at the same depth as
				// their parents.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
