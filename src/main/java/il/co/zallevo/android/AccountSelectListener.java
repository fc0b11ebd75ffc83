/*
 * Turns a tap on one of the activation dialog's account rows into a call to the host's
 * onAccountSelected with that account's name.
 */
package il.co.zallevo.android;

import android.content.DialogInterface;

class AccountSelectListener implements DialogInterface.OnClickListener {
	final ActivationDialogFragment fragment;
	private final CharSequence accountNames[];

	AccountSelectListener(ActivationDialogFragment fragment,
			CharSequence[] accountNames) {
		this.fragment = fragment;
		this.accountNames = accountNames;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// which is the tapped row's index into the same names array the dialog rows were built
		// from.
		CharSequence accountName = accountNames[which];

		// Run the activation task (like an async thread)
		fragment.listener.onAccountSelected(accountName.toString());

	}
}
