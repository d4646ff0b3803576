/*
 * Maps numeric result codes to string resources through a fixed table and loads the strings from a
 * Context. Title and message lookups scan the same rows, and a code absent from the table, or a
 * row whose title is 0, gives null rather than a string.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.R;

import java.util.IllegalFormatException;

public class ErrorMessages {
	
	// result code, title resource id (0 for none), message resource id
	private static final int[][] table = new int[][] {
			{1, 0, R.string.ErrorMessageFailure},
			{2, 0, R.string.ErrorMessageAuthenticationFailure},
			{3, 0, R.string.ErrorMessageNetworkConnectionProblem},
			{4, 0, R.string.ErrorMessageServerError},					
			{10, 0, R.string.ErrorMessageLoginFailure},
			{11, 0, R.string.ErrorMessageAccountHasBeenFrozenOrClosed},	
			{20, R.string.ErrorMessageFileSizeExceedsLimitTitle, R.string.ErrorMessageFileSizeExceedsLimitMessage},						
			{21, 0, R.string.ErrorMessageFileNameAlreadyExists},
			{22, 0, R.string.ErrorMessageStorageIsFull},				
			{30, 0, R.string.ErrorMessageAccessIsDenied},		
			{31, 0, R.string.ErrorMessageSearchShareFailureTitle}			
	};
	
	/**
	 * Linear scan that stops at the first row whose code matches, so a repeated code would use its
	 * first row; for example, 20 gives the size-limit title id, while 21 and any unknown code give
	 * 0.
	 */
	public static int titleResId(int resultCode){		
		
	
		int id = 0;
		
		for(int idx = 0; idx < table.length; idx++){
			
			if(resultCode == table[idx][0]){
				
				id = table[idx][1];
				
				break;
				
			}
			
		}
		
		return id;
		
	}
	
	
	public static String getTitle(Context ctx, int resultCode){
		
		int id = titleResId(resultCode);
		
		if(id == 0){
			
			return null;
			
		}else{
			
			return ctx.getResources().getString(id);
			
		}
		
	}
	
	/**
	 * The message resource is used as a format string with param as its only argument; returns
	 * null for an unknown code or when String.format throws IllegalFormatException.
	 */
	public static String formatMessage(Context ctx, int resultCode, String param){
		
		String result = null; 
		
		int res = messageResId(resultCode);
		
		if(res != 0){
			
			String messageFormat = ctx.getResources().getString(res);
			
			try{
				
				result = String.format(messageFormat, param);
				
			}catch(IllegalFormatException error){
				
			}
			
		}
		
		return result;
		
	}
	
	public static int messageResId(int resultCode){
		
		int id = 0;
		
		for(int idx = 0; idx < table.length; idx++){
			
			if(resultCode == table[idx][0]){
				
				id = table[idx][2];
				
				break;
				
			}
		}
		
		return id;
		
	}
	
	
	public static String getMessage(Context ctx, int resultCode){
		
		int id = messageResId(resultCode);
		
		if(id == 0){
			
			return null;
			
		}else{
			
			return ctx.getResources().getString(id);
			
		}
		
	}
	
}
