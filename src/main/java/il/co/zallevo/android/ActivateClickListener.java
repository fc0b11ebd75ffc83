/*
 * Opens ActivationDialogFragment, tagged "activation", through the activity's support fragment
 * manager whenever the activate button is clicked.
 */
package il.co.zallevo.android;

import android.view.View;

class ActivateClickListener implements View.OnClickListener {

	ActivateClickListener(MainActivity activity) {
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public void onClick(View v) {
		new ActivationDialogFragment().show(
				activity.getSupportFragmentManager(), "activation");
	}

}
