package il.co.zallevo.android;

/*
 * Receives the results of the activation dialog: the selected
 * account, or the click on its close button.
 */
public interface NoticeDialogListener {
	public void onDialogClosed();

	public void onAccountSelected(String accountName);
}
