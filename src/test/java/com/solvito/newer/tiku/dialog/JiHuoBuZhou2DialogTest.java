/*
 * Shows a JiHuoBuZhou2Dialog for a given month count and checks its three controls. The two
 * buttons must each close the dialog and report to the listener once, and must also close it with
 * a null listener. The bottom link must be underlined and open a ZiLiaoGuiZeDialog over the
 * still-showing dialog, with the month in its rules text. The shared calls buffer records listener
 * callbacks in order, so each test's final string shows which callbacks ran and in what sequence.
 */
package com.solvito.newer.tiku.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.widget.TextView;

import com.solvito.wantiku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class JiHuoBuZhou2DialogTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final StringBuilder calls = new StringBuilder();
	private final JiHuoBuZhou2Dialog.Listener listener = new JiHuoBuZhou2Dialog.Listener() {
		public void jihuo() {
			calls.append("jihuo ");
		}

		public void fenxiang() {
			calls.append("fenxiang ");
		}
	};

	private JiHuoBuZhou2Dialog show(int expireMonth, JiHuoBuZhou2Dialog.Listener l) {
		JiHuoBuZhou2Dialog dialog = new JiHuoBuZhou2Dialog(activity, expireMonth, l);
		dialog.show();
		return dialog;
	}

	@Test
	public void buttonsCallTheListenerAndClose() {
		// Each button is clicked twice: first on a dialog with the recording listener, then on one
		// with a null listener, which must still close without reporting anything.
		for (int id : new int[] { R.id.btn_left, R.id.btn_right }) {
			JiHuoBuZhou2Dialog dialog = show(12, listener);
			dialog.findViewById(id).performClick();
			assertFalse(dialog.isShowing());
			dialog = show(12, null);
			dialog.findViewById(id).performClick();
			assertFalse(dialog.isShowing());
		}
		// Null-listener clicks append nothing, so the string holds exactly one call per button,
		// left first.
		assertEquals("jihuo fenxiang ", calls.toString());
	}

	@Test
	public void bottomLinkOpensRulesNamingTheMonthAboveTheDialog() {
		// Two different months, so text fixed to one number cannot pass both rounds.
		for (int month : new int[] { 12, 6 }) {
			JiHuoBuZhou2Dialog dialog = show(month, listener);
			TextView link = dialog.findViewById(R.id.bottom_btn);
			assertTrue((link.getPaint().getFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
			link.performClick();
			Dialog top = ShadowDialog.getLatestDialog();
			assertTrue(top instanceof ZiLiaoGuiZeDialog && top.isShowing() && dialog.isShowing());
			String rules = ((TextView) top.findViewById(R.id.tv_guize)).getText().toString();
			// The spaces around the number keep 12 from matching inside a longer number such as
			// 120.
			assertTrue(rules, rules.contains(" " + month + " "));
		}
		// Opening the rules must not reach the listener at all.
		assertEquals("", calls.toString());
	}
}
