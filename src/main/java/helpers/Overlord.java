/*
 * getEmail returns the name of the first com.google account, falling back to com.gmail accounts
 * and then to the text empty. showToast shows one short toast at a time by cancelling the previous
 * one. Exceptions while showing a toast are caught.
 */
package helpers;

import android.accounts.Account;
import android.accounts.AccountManager;

import application.App;

import org.holoeverywhere.widget.Toast;

public class Overlord {
	
	static Toast myToast = null;

	public static String getEmail() {
		
		AccountManager accountManager = AccountManager.get(App.getInstance());
		Account account = getAccount(accountManager);
		
		if (account == null) {
			return "empty";
		} else {
			return account.name;
		}
	}

	@SuppressWarnings("deprecation")
	private static Account getAccount(AccountManager accountManager) {
		// Takes the first account of the first type that has any; with none of either type, null
		// is returned.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			accounts = accountManager.getAccountsByType("com.gmail");
			if (accounts.length > 0) {
				account = accounts[0];
			} else {
				account = null;
			}
		}
		return account;
	}

	public static int getScreenHeight() {
		return 0;
	}

	public static void showToast(int stringResId) {
		// Any exception here, such as a missing string resource, is swallowed, and nothing is
		// shown.
		try {
			showToast(App.getScreenContext().getResources().getString(stringResId));
		} catch (Exception ex) {

		}
	}	

	public static void showToast(String text) {

		try {

			log.it("toast: " + text);
			
			// Keeping the last toast in a static field lets a new message replace the visible one
			// instead of waiting behind it.
			if(myToast == null) {
				myToast = Toast.makeText(App.getScreenContext(), text, Toast.LENGTH_SHORT);
			} else {
				myToast.cancel();
				myToast = Toast.makeText(App.getScreenContext(), text, Toast.LENGTH_SHORT);
			}
			
			log.it("show toast: ");
			myToast.show();
		} catch(Exception ex) {
			log.it("toast ex");
		}
	}
}
