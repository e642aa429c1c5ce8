/*
 * Builds a confirm dialog from the custom_dialog layout. The Builder collects title, message and
 * up to two button texts with listeners; create() inflates the layout, hides each part whose text
 * is null and wires the buttons. A button with a listener passes the dialog and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE to it and leaves closing to the listener, while a button without one just
 * dismisses. Each create() call gives a new dialog from the same settings.
 */
package com.evneren.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evneren.app.R;

/** A small confirm dialog: title, message, a positive and a negative button. */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private final Context context;

		private String title;

		private String message;

		private String positiveText;

		private String negativeText;

		private DialogInterface.OnClickListener positiveListener;

		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// Must come before setContentView; requesting a window feature after content is added
			// throws.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Inflated without a parent; setContentView below places it in the dialog window.
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			TextView textTitle = (TextView) layout.findViewById(R.id.custom_dialog_title);
			TextView textMessage = (TextView) layout.findViewById(R.id.custom_dialog_message);
			Button btnPositive = (Button) layout.findViewById(R.id.custom_dialog_positive);
			Button btnNegative = (Button) layout.findViewById(R.id.custom_dialog_negative);
			textTitle.setText(title);
			// Only null hides the title; an empty string keeps an empty, visible view.
			textTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
			textMessage.setText(message);
			textMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
			bindButton(dialog, btnPositive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, btnNegative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Null text removes the button entirely, and its listener is never bound.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a listener the dialog stays open unless the listener dismisses it.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
