package de.cybetia.ane.toastdialog;

import android.os.Build;
import android.text.Html;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class ToastShow implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Any failure, including too few arguments, shows no toast; the call always returns null.
		try {
			// The message text is parsed as HTML.
			String message = args[0].getAsString();
			int toastLength = args[1].getAsInt();
			int gravity = args[2].getAsInt();
			int xOffset = args[3].getAsInt();
			int yOffset = args[4].getAsInt();
			Toast toast = Toast.makeText(context.getActivity().getApplicationContext(), Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT), toastLength);
			
			// Gravity and offsets all zero keep the default placement.
			if (gravity != 0 || xOffset != 0 || yOffset != 0) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
					toast.setGravity(gravity, xOffset, yOffset); // gravity is only applied below API 30
				}
			}
			
			toast.show();
		} catch (Exception e) {
		}
		
		return null;
	}

}
