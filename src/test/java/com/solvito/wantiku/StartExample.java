/*
 * Creates both services and shows a JiHuoBuZhou2Dialog for 12 months with no listener, then prints
 * whether it shows and the text of its three buttons. It asserts nothing; the test runner is only
 * its entry point.
 */
package com.solvito.wantiku;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.widget.TextView;

import com.solvito.newer.tiku.dialog.JiHuoBuZhou2Dialog;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The start: does the host's part and prints what came up. No test; the README runs it by name. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		for (Class<? extends Service> type : List.of(LiveDownloadService.class, MusicPlayService.class)) {
			// Each service is only built and created; nothing is sent to it.
			Robolectric.buildService(type).create();
			System.out.println("started " + type.getSimpleName());
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new JiHuoBuZhou2Dialog(activity, 12, null).show();
		// The dialog is read back as the latest one shown, the same dialog shown just above.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.print("dialog showing: " + dialog.isShowing() + ", buttons:");
		// The two buttons, then the bottom link.
		for (int id : new int[] { R.id.btn_left, R.id.btn_right, R.id.bottom_btn }) {
			System.out.print(" [" + ((TextView) dialog.findViewById(id)).getText() + "]");
		}
		System.out.println();
	}
}
