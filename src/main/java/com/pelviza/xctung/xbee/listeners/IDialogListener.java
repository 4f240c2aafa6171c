/*
 * Declares the callbacks through which dialogs are shown: information and error messages, yes/no
 * questions, a "don't show again" question returning booleans, and labelled choice dialogs with a
 * default index, one of them with a checkbox.
 */
package com.pelviza.xctung.xbee.listeners;

public interface IDialogListener {
	
	void showInformation(String title, String message);
	
	void showError(String title, String message);
	
	int showDialog(String title, String message,
			String diagMessage, int type, String[] labels, int defaultIndex);

	boolean showQuestion(String title, String message);
	
	boolean showQuestion(String title, String message, boolean defaultAnswer);
	
	int[] showDialogWithCheckbox(String title, String message, String checkboxMessage, String diagMessage, int type, String[] labels, int defaultIndex) ;
	
	boolean[] showDontShowAgainQuestion(String title, String message);
	
}
