/*
 * Checked exception with no-argument, message, and message-plus-cause constructors, each passing
 * straight to Exception; serialVersionUID pins its serialized form.
 */
package com.caldaza.exceptions;

public class CaldaZaLoginException extends Exception {

	private static final long serialVersionUID = 200002L;

	public CaldaZaLoginException(){
		super();
	}
	
	public CaldaZaLoginException(String message){
		super(message);	
	}
	
	public CaldaZaLoginException(String message, Throwable cause){
		super(message, cause);
	}
}
