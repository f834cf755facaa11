/*
 * Asks the controller to show the app-specific all-file-access permission screen and returns the
 * controller's boolean result.
 */
package com.elsarix.extension.permissions.functions.settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.permissions.PermissionsContext;
import com.elsarix.extension.permissions.util.Errors;

public class ShowManageAppAllFileAccessPermissionFunction implements FREFunction
{
        @Override
        public FREObject call( FREContext context, FREObject[] args )
        {
            boolean ret = false;
            try
            {
                PermissionsContext ctx = (PermissionsContext) context;
                // When ctx.v is false the screen request is skipped and false is returned.
                if (ctx.v)
                {
                    ret = ctx.controller().showManageAppAllFileAccessPermission();
                }
                return FREObject.newObject( ret );
            }
            catch (Exception e)
            {
                // Any exception from the cast, the controller call or building the result ends
                // here, and the caller receives null.
                Errors.handleException( e );
            }
            return null;
        }
    }
