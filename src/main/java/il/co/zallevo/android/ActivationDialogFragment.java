/*
 * Builds the activation dialog: a close button plus one row per Google account on the device, with
 * both click paths reported to the hosting activity through NoticeDialogListener.
 */
package il.co.zallevo.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ActivationDialogFragment extends DialogFragment {
	NoticeDialogListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Captured here so the click listeners, which read fragment.listener, can reach the
			// host; a host of any other type fails at attach time with a clearer message.
			listener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		builder.setTitle(R.string.activation_dialog_title).setNegativeButton(
				R.string.close_button, new CloseButtonListener(this));

		Account[] accounts = AccountManager.get(this.getActivity())
				.getAccountsByType("com.google");

		CharSequence accountNames[] = new CharSequence[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			accountNames[i] = accounts[i].name;
		}

		// With no Google accounts the dialog shows only its title and close button.
		if (accountNames.length > 0) {
			builder.setItems(accountNames, new AccountSelectListener(this,
					accountNames));
		}

		return builder.create();
	}

}
