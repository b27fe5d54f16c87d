/*
 * Shows the soft keyboard by focusing the field and asking the input method manager to show input,
 * or hides it by clearing focus and dismissing input for the field's window token.
 */
package core;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** A text field the engine edits text in. */
public class EditControl extends EditText
{
	public EditControl(Context context)
	{
		super(context);
	}

	public void setEditing(boolean editing)
	{
		InputMethodManager imm =
			(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (editing)
		{
			requestFocus();
			imm.showSoftInput(this, 0);
		}
		else
		{
			clearFocus();
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
}
