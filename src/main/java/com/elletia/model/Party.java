/*
 * Represents a party as a Parse-backed record. The class extends ParseObject and is registered
 * under the Parse class name "Party". Each typed getter and setter reads or writes one named
 * column through the inherited get, getString, getBoolean and put calls, so values set here stay
 * on the object until a Parse save sends them.
 */
package com.elletia.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Party")
public class Party extends ParseObject {

	// [BEGIN Table column constants]

	public static final String COLUMN_OWNER = "partyOwner";

	public static final String COLUMN_COUNTRY_CODE = "countryCode";

	public static final String COLUMN_NAME = "partyName";
	public static final String COLUMN_CODE = "partyCode";

	/**
	 * The symbol, symbol-thumbnail and independence column names are private, so other classes
	 * reach those columns only through the accessors below. The remaining names are public, for
	 * example for use as query keys.
	 */
	private static final String COLUMN_SYMBOL = "symbol";
	private static final String COLUMN_SYMBOL_THUMB = "symbolThumb";

	private static final String COLUMN_IS_INDEPENDENT = "isIndependent";

	public static final String COLUMN_IS_LISTED = "isListed";

	// [END Table column constants]

	public ParseUser getOwner() {
		// Returns null when the column is unset. A stored value of any type other than ParseUser
		// makes the cast throw ClassCastException.
		return (ParseUser) get(COLUMN_OWNER);
	}

	public void setOwner(ParseUser owner) {
		put(COLUMN_OWNER, owner);
	}

	public String getName() {
		return getString(COLUMN_NAME);
	}

	public void setName(String name) {
		put(COLUMN_NAME, name);
	}

	public String getCode() {
		return getString(COLUMN_CODE);
	}

	public void setCode(String code) {
		put(COLUMN_CODE, code);
	}

	public String getCountryCode() {
		return getString(COLUMN_COUNTRY_CODE);
	}

	public void setCountryCode(String countryCode) {
		put(COLUMN_COUNTRY_CODE, countryCode);
	}

	public ParseFile getSymbol() {
		// As with the owner, an unset column gives null and a value that is not a ParseFile makes
		// the cast throw.
		return (ParseFile) get(COLUMN_SYMBOL);
	}

	public void setSymbol(ParseFile symbol) {
		put(COLUMN_SYMBOL, symbol);
	}

	public ParseFile getSymbolThumb() {
		return (ParseFile) get(COLUMN_SYMBOL_THUMB);
	}

	public void setSymbolThumb(ParseFile symbolThumb) {
		put(COLUMN_SYMBOL_THUMB, symbolThumb);
	}

	public boolean isIndependent() {
		return getBoolean(COLUMN_IS_INDEPENDENT);
	}

	public void setIndependent(boolean val) {
		put(COLUMN_IS_INDEPENDENT, val);
	}

	public boolean isListed() {
		return getBoolean(COLUMN_IS_LISTED);
	}

	public void setListed(boolean val) {
		put(COLUMN_IS_LISTED, val);
	}

}
