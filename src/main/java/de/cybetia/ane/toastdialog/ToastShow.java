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
			// Holds the message text, parsed as HTML.
			String lengthString = args[0].getAsString();
			int toastLength = args[1].getAsInt();
			int x = args[2].getAsInt();
			int y = args[3].getAsInt();
			int z = args[4].getAsInt();
			Toast toast = Toast.makeText(context.getActivity().getApplicationContext(), Html.fromHtml(lengthString, Html.FROM_HTML_MODE_COMPACT), toastLength);
			
			int currentApiVersion = android.os.Build.VERSION.SDK_INT; 
			
			// x is the gravity, y and z the offsets; all three zero keeps default placement.
			if (x != 0 || y != 0 || z != 0) {
				if ( currentApiVersion < 30) {
					toast.setGravity(x, y, z); // gravity is only applied below API 30
				}
			}
			
			toast.show();
		} catch (Exception e) {
		}
		
		return null;
	}

}
