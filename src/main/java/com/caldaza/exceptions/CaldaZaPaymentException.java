/*
 * Checked exception with the same three constructors, each handing its arguments to Exception
 * unchanged, plus a fixed serialVersionUID for serialization.
 */
package com.caldaza.exceptions;

public class CaldaZaPaymentException extends Exception {
		
	private static final long serialVersionUID = 200002L;
	
	public CaldaZaPaymentException(){
		super();
	}
	
	public CaldaZaPaymentException(String message){
		super(message);	
	}
	
	public CaldaZaPaymentException(String message, Throwable cause){
		super(message, cause);
	}
}
