package il.co.zallevo.android;

import android.content.DialogInterface;

class AccountSelectListener implements DialogInterface.OnClickListener {
	final ActivationDialogFragment f;
	private final CharSequence accountNames[];

	AccountSelectListener(ActivationDialogFragment f,
			CharSequence[] accountNames) {
		this.f = f;
		this.accountNames = accountNames;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		CharSequence accountName = accountNames[which];

		// Run the activation task (like an async thread)
		f.listener.onAccountSelected(accountName.toString());

	}
}
