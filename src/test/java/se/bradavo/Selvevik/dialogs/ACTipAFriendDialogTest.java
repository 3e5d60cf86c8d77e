/*
 * Drives the tip-a-friend dialog of an ad view against the backend and checks three outcomes: the
 * dialog's own state, the latest alert or toast, and the tip records the backend keeps. The first
 * test sends a tip the backend rejects, corrects it, sends it again, then reopens the dialog to
 * see what it prefills. The second recreates the dialog while a send is still in flight. Both use
 * helpers shared with ACMailAdvertiserDialogTest. fill sets all three text fields, so each send
 * carries exactly the values given.
 */
package se.bradavo.Selvevik.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.bradavo.SCMV.R;
import se.bradavo.Selvevik.AppDriver;
import se.bradavo.Selvevik.activities.ACAdView;

/** J9: tip a friend about a listed ad, from the ad view's menu and from its tip button. */
@RunWith(RobolectricTestRunner.class)
public class ACTipAFriendDialogTest {

	@Test
	public void rejectedThenSentTipIsKeptAndTheNameRemembered() throws Exception {
		ACAdView adView = ACMailAdvertiserDialogTest.openAdFromTheList(ACMailAdvertiserDialogTest.AD);
		RoboMenu menu = new RoboMenu(adView);
		adView.onCreateOptionsMenu(menu);
		// The item must be visible before it is selected; the dialog it starts is picked up by
		// AppDriver.next as an ACTipAFriendDialog.
		assertTrue(menu.findItem(R.id.ad_view_menu_tip_a_friend).isVisible());
		adView.onOptionsItemSelected(menu.findItem(R.id.ad_view_menu_tip_a_friend));
		ACTipAFriendDialog dialog = AppDriver.next(adView, ACTipAFriendDialog.class);
		// On this first opening the name field is empty; compare the end of the test, where it
		// comes prefilled.
		assertEquals("", ACMailAdvertiserDialogTest.text(dialog, R.id.tip_a_friend_dialog_your_name_text));

		// The dialog checks nothing: the backend rejects the malformed e-mail, and its message shows in the app's alert.
		fill(dialog, "Tove Tipper", "friend.example.com", "Look at this job");
		dialog.findViewById(R.id.tip_a_friend_dialog_send_button).performClick();
		// ProgressDialog is also an AlertDialog, so it is excluded; otherwise a progress dialog
		// shown during the send would end the wait.
		AppDriver.await("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(dialog.getString(R.string.mail_advertiser_alert_dialog_title), shadowOf(alert).getTitle().toString());
		// Backend.sendTip rejects "friend.example.com" because it has no @ and so fails EMAIL; its
		// message under the email key is the text the alert shows.
		assertEquals("Enter your friend's e-mail address", shadowOf(alert).getMessage().toString());
		// The dialog stays open and no tip is recorded for the rejected address, so the same
		// dialog is refilled below.
		assertFalse(dialog.isFinishing());
		assertNull(ACMailAdvertiserDialogTest.kept("tip", "to", "friend.example.com"));

		// Corrected: the tip goes out for this ad, the dialog closes with its toast.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Name and message are unchanged; only the address is corrected.
		fill(dialog, "Tove Tipper", "tove.friend@example.com", "Look at this job");
		dialog.findViewById(R.id.tip_a_friend_dialog_send_button).performClick();
		AppDriver.await("the dialog to close", dialog::isFinishing);
		assertEquals(dialog.getString(R.string.mail_advertiser_dialog_toast_hint), ShadowToast.getTextOfLatestToast());
		// The fields read below are those sendTip records: the ad id, the sender's name, and
		// tip_msg as body.
		JSONObject tip = ACMailAdvertiserDialogTest.kept("tip", "to", "tove.friend@example.com");
		assertNotNull(tip);
		assertEquals(ACMailAdvertiserDialogTest.AD, tip.getInt("ad"));
		assertEquals("Tove Tipper", tip.getString("name"));
		assertEquals("Look at this job", tip.getString("body"));

		// Opened again, from the tip button this time: the name is the one that went out, the rest is new.
		ACTipAFriendDialog again = AppDriver.next(ACMailAdvertiserDialogTest.clickButton(adView, R.id.ad_view_menu_list_tip_a_friend_button),
				ACTipAFriendDialog.class);
		// The name is prefilled from the tip that went out, while the friend's address starts
		// empty again.
		assertEquals("Tove Tipper", ACMailAdvertiserDialogTest.text(again, R.id.tip_a_friend_dialog_your_name_text));
		assertEquals("", ACMailAdvertiserDialogTest.text(again, R.id.tip_a_friend_dialog_your_friends_email_text));
	}

	@Test
	public void aTipStillGoingOutWhenTheDialogIsRecreatedEndsInTheNewDialog() throws Exception {
		ACAdView adView = ACMailAdvertiserDialogTest.openAdFromTheList(ACMailAdvertiserDialogTest.AD);
		// The intent the tip button starts is captured and used to build the dialog under a
		// controller, so that the dialog can be recreated.
		Intent tip = shadowOf(ACMailAdvertiserDialogTest.clickButton(adView, R.id.ad_view_menu_list_tip_a_friend_button)).getNextStartedActivity();
		ActivityController<ACTipAFriendDialog> controller = Robolectric.buildActivity(ACTipAFriendDialog.class, tip).setup();
		fill(controller.get(), "Rita Rotate", "rita.friend@example.com", "Seen this?");
		controller.get().findViewById(R.id.tip_a_friend_dialog_send_button).performClick();
		ACTipAFriendDialog recreated = controller.recreate().get();	// the phone is turned while the tip goes out
		// The test passes only if the recreated instance, not the first one, finishes and shows
		// the toast when the send completes.
		AppDriver.await("the recreated dialog to close", recreated::isFinishing);
		assertEquals(recreated.getString(R.string.mail_advertiser_dialog_toast_hint), ShadowToast.getTextOfLatestToast());
		assertNotNull(ACMailAdvertiserDialogTest.kept("tip", "to", "rita.friend@example.com"));
	}

	/**
	 * Always sets all three fields, so a field left out can never keep a value from an earlier
	 * send.
	 */
	static void fill(ACTipAFriendDialog dialog, String name, String friendsEmail, String message) {
		((TextView) dialog.findViewById(R.id.tip_a_friend_dialog_your_name_text)).setText(name);
		((TextView) dialog.findViewById(R.id.tip_a_friend_dialog_your_friends_email_text)).setText(friendsEmail);
		((TextView) dialog.findViewById(R.id.tip_a_friend_dialog_message_text)).setText(message);
	}
}
