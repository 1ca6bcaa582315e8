/*
 * Shows a dialog chosen by an integer type: newInstance stores the type in the fragment's
 * arguments, and onCreateDialog reads it back to build an AlertDialog for the privacy-policy type.
 */
package com.seltalio.facebookalbums.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * This class contains a dialog.
 * It is used to show the privacy policy.
 * 
 */
public class MyDialogFragment extends SherlockDialogFragment {
	public static final int DIALOG_PRIVACY_POLICY = 1;

	/**
	 * Use this factory rather than the constructor, since onCreateDialog reads the type from the
	 * arguments it sets.
	 */
	public static MyDialogFragment newInstance(int type) {
		MyDialogFragment frag = new MyDialogFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int type = getArguments().getInt("type");

		// Stays null, and is returned as null, for any type other than DIALOG_PRIVACY_POLICY.
		Dialog dlg = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		switch (type) {
		case DIALOG_PRIVACY_POLICY:
			final SpannableString s = new SpannableString("Please visit http://privacy-policy.example/?page_id=73");
			TextView messageView = new TextView(getActivity());
			messageView.setText(s);
			messageView.setTextSize(18);
			messageView.setPadding(10, 25, 10, 25);
			messageView.setAutoLinkMask(-1);
			// Lets taps on the web-link spans added below open them.
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			Linkify.addLinks(s, Linkify.WEB_URLS);
			
			builder.setTitle("Privacy policy");
			builder.setView(messageView);
			// A null listener means OK only dismisses the dialog.
			builder.setNegativeButton("OK", null);
			builder.setCancelable(true);
			dlg = builder.create();
			break;
		}

		return dlg;
	}
}
