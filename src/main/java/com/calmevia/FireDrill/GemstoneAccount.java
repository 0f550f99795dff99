/*
 * Wraps an Android account of type com.calmevia.Gemstone and stores each profile field as a string
 * of AccountManager user data, so every getter reads straight from AccountManager and the object
 * caches nothing. get picks up an existing account. create registers a new one, and its options
 * bundle becomes the account's first user data. The two updateFrom methods copy server JSON into
 * that data and then call every registered listener, while setters such as setEmail write through
 * without notifying anyone. The listener list is guarded by its own monitor.
 */
package com.calmevia.FireDrill;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the first "com.calmevia.Gemstone" account and keeps its profile fields as AccountManager user
 * data. Listeners hear only about the two updateFrom methods.
 */
public class GemstoneAccount extends Account {

	/**
	 * Called on the thread that ran updateFromJson or updateFromJSON while the listener list is
	 * locked, so a listener must not add or remove listeners from inside this callback.
	 */
	public interface GemstoneAccountListener {
		public void onAccountChanged(GemstoneAccount account);
	}

	private final AccountManager mAccountManager;
	private final ArrayList<GemstoneAccountListener> mListeners;
	private final Context mContext;
	
	/**
	 * Only name and type are copied into the Account base, and Account equality rests on those
	 * two, so this object addresses the same stored account in every AccountManager call.
	 */
	private GemstoneAccount(AccountManager accountManager, Account account, Context context) {
		super(account.name, account.type);
		mAccountManager = accountManager;
		mListeners = new ArrayList<GemstoneAccountListener>();
		mContext = context;
	}
	
	/**
	 * Returns null when no account of the type exists; when several exist, only the first one
	 * AccountManager returns is wrapped.
	 */
	public static GemstoneAccount get(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.calmevia.Gemstone");
		
		if (accounts == null || accounts.length < 1) {
            return null;
        }
		
		GemstoneAccount gemstoneAccount = new GemstoneAccount(accountManager, accounts[0], context);
		
		// If no email address has been set, but this is not the Guest account, just use the
		// account's name as the email
		if (gemstoneAccount.getEmail() == null && !TextUtils.equals(gemstoneAccount.name, context.getString(R.string.account_name))) {
			// This writes user data, so the fallback runs once and later calls find the stored
			// email.
			gemstoneAccount.setEmail(gemstoneAccount.name);
		}
		
		return gemstoneAccount;
	}
	
	/**
	 * The name always comes from the account_name resource, the name get treats as the guest, so
	 * the email is stored through the options bundle; the first-sync flag is stored as the string
	 * true, which getNeedsFirstSync accepts.
	 */
	public static GemstoneAccount create(Context context, String email, String password, boolean isTemporary) {
		AccountManager accountManager = AccountManager.get(context);
		
		final String accountName = context.getString(R.string.account_name);
		GemstoneAccount gemstoneAccount = new GemstoneAccount(accountManager, new Account(accountName, "com.calmevia.Gemstone"), context);
		
		Bundle options = new Bundle();
		options.putString("option_needs_first_sync", Boolean.toString(true));
		options.putString("email", email);
		if (isTemporary) {
		    // isTemporary tests only whether this key is present, so a non-temporary account must
		    // leave it unset rather than store false.
		    options.putString(GemstoneAccountProvider.KEY_IS_TEMPORARY_ACCOUNT, Boolean.toString(true));
		}
		
		accountManager.addAccountExplicitly(gemstoneAccount, password, options);
		
		return gemstoneAccount;
	}


	public AccountManagerFuture<Boolean> delete() {
		// The connected-sources file is in the app's private storage, so it is deleted and its key
		// cleared before the account itself is removed; the returned future reports the removal.
		String connectedSourcesFile = getConnectedSourcesFile();
		if (connectedSourcesFile != null) {
			mContext.deleteFile(connectedSourcesFile);
			setConnectedSourcesFile(null);
		}
		return mAccountManager.removeAccount(this, null, null);
	}

	public String getUserId() {
		return getData("user_id");
	}
	
	public String getLogin() {
		return getData("login");
	}

	public String getEmail() {
	    return getData("email");
	}
	public void setEmail(String email) {
	    putData("email", email);
	}
	
	public String getName() {
		return getData("name");
	}
	
	public int getEulaVersion() {
		// Missing data makes parseInt throw NumberFormatException just as non-numeric text does,
		// so both read as 0; a stored "3" gives 3.
		int version = 0;
		try {
			version = Integer.parseInt(getData("eula_version"));
		} catch (NumberFormatException e) {
			// noop
		}
		return version;
	}

	public boolean getNeedsConfirmation() {
	    return Boolean.parseBoolean(getData("needs_confirmation"));
	}
	
	public boolean isTemporary() {
		return (mAccountManager.getUserData(this, GemstoneAccountProvider.KEY_IS_TEMPORARY_ACCOUNT) != null);
	}

	public boolean getNeedsFirstSync() {
	    String needsFirstSync = getData("option_needs_first_sync");
		// "yes" or any casing of "true" counts as set; missing data or other text such as "1"
		// gives false.
		return TextUtils.equals(needsFirstSync, "yes") || Boolean.parseBoolean(needsFirstSync);
	}
	public void setNeedsFirstSync(boolean need) {
		putData("option_needs_first_sync", Boolean.toString(need));
	}
	
	public String getConnectedSourcesFile() {
		return mAccountManager.getUserData(this, "option_connected_sources");
	}
	public void setConnectedSourcesFile(String connectedSourcesFile) {
		putData("option_connected_sources", connectedSourcesFile);
	}
	
	public void addListener(GemstoneAccountListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(GemstoneAccountListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	private void notifyListeners() {
		synchronized (mListeners) {
			for (final GemstoneAccountListener listener : mListeners) {
				listener.onAccountChanged(this);
			}
		}
	}

    public void updateFromJson(JsonReader jsonReader) throws IOException {
    	// Fields absent from the stream keep their stored values, and unknown names are skipped.
    	// eula_version is stored as its decimal string, and the password goes to the
    	// AccountManager password rather than user data. If malformed input throws IOException,
    	// the fields read so far stay written and listeners are not told.
    	jsonReader.beginObject();

    	while(jsonReader.hasNext()) {
			final String name = jsonReader.nextName();
			if(name.compareTo("user_id") == 0)
				putData("user_id", jsonReader.nextString());
			else if(name.compareTo("email") == 0)
				putData("email", jsonReader.nextString());
			else if(name.compareTo("login") == 0) 
				putData("login", jsonReader.nextString());
			else if(name.compareTo("name") == 0) 
				putData("name", jsonReader.nextString());
			else if(name.compareTo("eula_version") == 0)
				putData("eula_version", Integer.toString(jsonReader.nextInt()));
			else if(name.compareTo("needs_confirmation") == 0)
				putData("needs_confirmation", Boolean.toString(jsonReader.nextBoolean()));
            else if (name.compareTo("password") == 0)
                mAccountManager.setPassword(this, jsonReader.nextString());
			else
				jsonReader.skipValue();
		}
    	jsonReader.endObject();
    	
    	notifyListeners();
    }
	
	public void updateFromJSON(JSONObject obj) {
		// user_id, email and login are required: a missing one throws JSONException, which stops
		// the remaining writes, keeps those already made, and still reaches notifyListeners. For
		// example, {"user_id":"7","email":"e","login":"x"} stores name as null, eula_version "0"
		// and needs_confirmation "false".
		try {
			putData("user_id", obj.getString("user_id"));
			putData("email", obj.getString("email"));
			putData("login", obj.getString("login"));
			putData("name", obj.optString("name", null));
			putData("eula_version", Integer.toString(obj.optInt("eula_version", 0)));
			putData("needs_confirmation", Boolean.toString(obj.optBoolean("needs_confirmation", false)));

            if (obj.has("password")) {
                mAccountManager.setPassword(this, obj.getString("password"));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyListeners();
	}
	
	private String getData(String key) {
		return mAccountManager.getUserData(this, key);
	}
	
	private void putData(String key, String value) {
		mAccountManager.setUserData(this, key, value);
	}

}
