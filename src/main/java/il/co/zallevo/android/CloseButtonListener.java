/*
 * Reports a tap on the activation dialog's close button to the host activity through the
 * fragment's listener.
 */
package il.co.zallevo.android;

import android.content.DialogInterface;

class CloseButtonListener implements DialogInterface.OnClickListener {
	final ActivationDialogFragment fragment;

	CloseButtonListener(ActivationDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		fragment.listener.onDialogClosed();

	}
}
