package il.co.zallevo.android;

import android.content.DialogInterface;

class CloseButtonListener implements DialogInterface.OnClickListener {
	final ActivationDialogFragment f;

	CloseButtonListener(ActivationDialogFragment f) {
		this.f = f;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		f.listener.onDialogClosed();

	}
}
