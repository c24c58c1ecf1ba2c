/*
 * Resolves resource ids at run time from a resource name and type, looked up in the calling app's
 * own package.
 */
package jp.draviria.android.sdk.util;

import android.content.Context;

public class ContextUtils {

	
	/**
	 * Resources.getIdentifier returns 0 when nothing matches, so callers must treat 0 as not
	 * found; e.g. getResLayout(ctx, "main") looks up layout/main.
	 */
	public static int getRes(Context _context, String _name, String _defType){
		return _context.getResources().getIdentifier(_name, _defType, _context.getPackageName());
	}
			 
	public static int getResId(Context _context, String _name){
		return getRes(_context,_name,"id");
	}
	
	public static int getResString(Context _context, String _name){
		return getRes(_context,_name,"string");
	}
	
	public static int getResLayout(Context _context, String _name){
		return getRes(_context,_name,"layout");
	}
	
	public static int getResDrawable(Context _context, String _name){
		return getRes(_context,_name,"drawable");
	}
	
	public static int getResInteger(Context _context, String _name){
		return getRes(_context,_name,"integer");
	}
	
	public static int getResArray(Context _context, String _name){
		return getRes(_context,_name,"array");
	}
}
