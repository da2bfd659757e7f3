/*
 * Robolectric tests for IOTCProgressDialog and ModifySecurityCodeDialog, each shown over a plain
 * Activity, with the progress dialog's static instance cleared before every test.
 */
package com.solnovan.P2PCam264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.solnovan.bayitcam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A new app process: no dialog left from an earlier test's activity.
		ReflectionHelpers.setStaticField(IOTCProgressDialog.class, "instance", null);
	}

	@Test
	public void progressDialogReplacesThePreviousOne() {
		ProgressDialog first = IOTCProgressDialog.show(activity, "Connecting", "Please wait", true, false);
		ProgressDialog second = IOTCProgressDialog.show(activity, "Connecting", "Please wait", true, false);
		// Showing again replaces the dialog: the earlier one must no longer be showing, and the
		// new one must be.
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
	}

	@Test
	public void progressDialogLeavesNullTitleAndMessageUnset() {
		ProgressDialog dialog = IOTCProgressDialog.show(activity, null, null, true, true);
		assertTrue(dialog.isShowing());
		// With null title and message the dialog still opens, and both read back empty rather than
		// as the text null.
		assertTrue(TextUtils.isEmpty(shadowOf(dialog).getTitle()));
		assertTrue(TextUtils.isEmpty(shadowOf(dialog).getMessage()));
	}

	@Test
	public void securityCodeDialogShowsTitleOverItsLayout() {
		ModifySecurityCodeDialog dialog = new ModifySecurityCodeDialog(activity, "Change code");
		dialog.show();
		assertEquals("Change code", shadowOf(dialog).getTitle());
		// The dialog's content view is itself the EditText, hinted with the security_code string
		// and visible under the given title.
		EditText code = (EditText) shadowOf(dialog).getView();
		assertEquals(activity.getString(R.string.security_code), code.getHint().toString());
		assertTrue(code.isShown());
	}
}
