/*
 * Asks the user once whether to take updates and stores the answer as a "true"/"false" shared
 * preference under one key. It then hands the stored opt-out flag to the caller's action.
 * verifyOptOut shows the dialog only when the session config's generic dictionary enables
 * allowUpdateOptOut and no answer has been stored yet. Otherwise it calls the action at once.
 * isOptOut reads the same preference, so the action sees whatever was last saved.
 */
package com.evrorex.ui.feedoptout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.ConfigHelper;

public class OptOutHelper
{
	private static final String UPDATE_OPT_OUT      = "updateOptOut";
	
	public static void verifyOptOut(Context context,final OptOutAction action)
	{
		String updateOptOut  = IOHelper.getSharedPreferences(UPDATE_OPT_OUT, "");
		
		boolean allowUpdateOptOut = false;
		
		// Each link of the config chain is null-checked before the dictionary lookup. The value is
		// concatenated onto "" so any object, or null, reaches stringToBoolean as a string, with
		// false as the default.
		if(Session.getInstance().getConfig()!=null && Session.getInstance().getConfig().getSettings()!=null &&
		   Session.getInstance().getConfig().getSettings()!=null && Session.getInstance().getConfig().getSettings().getGenericDictionary()!=null &&
		   ConvertHelper.stringToBoolean("" + Session.getInstance().getConfig().getSettings().getGenericDictionary().get("allowUpdateOptOut"),false))
		{
			allowUpdateOptOut = true;
		}

		if(allowUpdateOptOut)
		{
			// An empty or whitespace-only stored value means the question has not been answered
			// yet; any stored answer skips the dialog.
			if(updateOptOut.trim().length() == 0)
			{
				AlertDialog ad = new AlertDialog.Builder(context).create();  
	            // Not cancelable, so the user must pick a button and an answer gets written.
	            ad.setCancelable(false);
	            ad.setMessage(ConfigHelper.localize("updates_are_available_would_message"));
	            
	            ad.setButton(AlertDialog.BUTTON_POSITIVE, ConfigHelper.localize("button_ok_message"), new DialogInterface.OnClickListener() 
	            { 
	                public void onClick(DialogInterface dialog, int which) 
	                { 
	                	dialog.dismiss();
	                	// Accepting updates stores "false", so isOptOut returns false. Cancel
	                	// stores "true".
	                	IOHelper.writeSharedPreferences(UPDATE_OPT_OUT,"false");

	                	if(action != null)
	                		action.execute(isOptOut());
	                } 
	            }); 
	            
	            ad.setButton(AlertDialog.BUTTON_NEGATIVE, ConfigHelper.localize("button_cancel_message"), new DialogInterface.OnClickListener() 
	            { 
	                public void onClick(DialogInterface dialog, int which) 
	                { 
	                	dialog.dismiss();
	                	IOHelper.writeSharedPreferences(UPDATE_OPT_OUT,"true");
	                	
	                	if(action != null)
	                		action.execute(isOptOut());
	                } 
	            }); 
	            
	            // If the dialog cannot be shown, nothing is stored (the prompt is tried again next
	            // time) and the action runs with the current answer.
	            try
	            {
	            	ad.show();
	            }
	            catch(Throwable t)
	            {
	            	if(action != null)
	            		action.execute(isOptOut());
	            }
			}
			else
			{
				if(action != null)
            		action.execute(isOptOut());
			}
		}
		else
		{
			if(action != null)
        		action.execute(isOptOut());
		}
	}
	
	public static boolean isOptOut()
	{
		// The comparison ignores case. A missing preference yields "", which counts as not opted
		// out.
		return "true".equalsIgnoreCase(IOHelper.getSharedPreferences(UPDATE_OPT_OUT,""));
	}
}
