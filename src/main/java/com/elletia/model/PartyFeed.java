/*
 * Describes the local party table exposed through the app's content provider: the content URI, the
 * directory and item MIME types, the table name, the column names, and a column array whose order
 * the POS_ indices mirror. Because of that mirroring, a cursor built from TABLE_COLUMNS can be
 * read by position. An instance also carries a few party fields in a private map keyed by those
 * same column names.
 */
package com.elletia.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elletia.network.sync.db.CustomContentProvider;

import java.util.HashMap;

public class PartyFeed implements BaseColumns {

	public static final String PATH_ENTRIES = "partyfeed";

	public static final CharSequence ALIAS_JOINER = "_";

	/**
	 * Built by appending PATH_ENTRIES to the provider's base URI, so the resulting path ends in
	 * /partyfeed.
	 */
	public static final Uri CONTENT_URI = CustomContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH_ENTRIES).build();

	/**
	 * The directory type labels a set of party rows and the item type labels a single row.
	 */
	public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/com.elletia.db.party.entries";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/com.elletia.db.party.entry";

	public static final String COLUMN_PARTY_ID = "partyId";
	public static final String COLUMN_OBJECT_ID = "objectId";
	public static final String COLUMN_CREATED_AT = "createdAt";
	public static final String COLUMN_UPDATED_AT = "updatedAt";

	public static final String COLUMN_PARTY_NAME = "partyName";
	public static final String COLUMN_PARTY_CODE = "partyCode";

	public static final String COLUMN_PARTY_THUMB = "partyThumb";

	public static final String COLUMN_PARTY_VERSION = "partyVersion";

	public static final String COLUMN_VERSION = "version";

	public static final String COLUMN_DIRTY_FLAG = "dirtyFlag";
	public static final String COLUMN_EDITABLE = "editable";

	// Table columns
	/**
	 * *** NOTE *** <br/>
	 * Make sure type of 'objectId'(like any other Parse Object) is String not
	 * Integer or any other Data type*
	 */

	public static final String TABLE_NAME = "Party";

	/**
	 * Projection for the party table. Its order must match the POS_ constants below; for example,
	 * PartyFeed.COLUMN_PARTY_SYMBOL is index 6, which is POS_PARTY_SYMBOL. The symbol, country and
	 * flag names are declared later but can be used here because they are compile-time constants
	 * whose values are inlined.
	 */
	public static final String[] TABLE_COLUMNS = { PartyFeed._ID,
			PartyFeed.COLUMN_OBJECT_ID, PartyFeed.COLUMN_CREATED_AT,
			PartyFeed.COLUMN_UPDATED_AT, PartyFeed.COLUMN_PARTY_NAME,
			PartyFeed.COLUMN_PARTY_CODE, PartyFeed.COLUMN_PARTY_SYMBOL,
			PartyFeed.COLUMN_PARTY_SYMBOL_THUMB,
			PartyFeed.COLUMN_PARTY_COUNTRY_CODE,
			PartyFeed.COLUMN_PARTY_IS_INDEPENDENT,
			PartyFeed.COLUMN_PARTY_IS_LISTED,
			PartyFeed.COLUMN_VERSION, COLUMN_DIRTY_FLAG, COLUMN_EDITABLE };

	public static final String COLUMN_PARTY_SYMBOL = "symbol";
	public static final String COLUMN_PARTY_SYMBOL_THUMB = "symbolThumb";
	public static final String COLUMN_PARTY_COUNTRY_CODE = "countryCode";
	public static final String COLUMN_PARTY_IS_INDEPENDENT = "isIndependent";
	public static final String COLUMN_PARTY_IS_LISTED = "isListed";

	/**
	 * Qualifies a column with the table name. For example, addPrefix("partyName") gives
	 * "Party.partyName", which keeps names unambiguous when another table with the same column
	 * names is joined.
	 */
	public static String addPrefix(String column) {
		return TABLE_NAME + "." + column;
	}

	/**
	 * Indices into TABLE_COLUMNS. Inserting or reordering a column there means shifting these
	 * values too.
	 */
	public static final int POS_ID = 0;
	public static final int POS_OBJECT_ID = 1;
	public static final int POS_CREATED_AT = 2;
	public static final int POS_UPDATED_AT = 3;
	public static final int POS_PARTY_NAME = 4;
	public static final int POS_PARTY_CODE = 5;
	public static final int POS_PARTY_SYMBOL = 6;
	public static final int POS_PARTY_SYMBOL_THUMB = 7;
	public static final int POS_PARTY_COUNTRY_CODE = 8;
	public static final int POS_PARTY_IS_INDEPENDENT = 9;
	public static final int POS_PARTY_IS_LISTED = 10;
	public static final int POS_VERSION = 11;
	public static final int POS_DIRTY_FLAG = 12;
	public static final int POS_EDITABLE = 13;

	/**
	 * Holds the values set on this instance, keyed by column name. A getter returns null for any
	 * key not yet set.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	/**
	 * Getters and setters backed by the column map
	 * 
	 */

	public String getObjectId() {
		return (String) map.get(PartyFeed.COLUMN_OBJECT_ID);
	}

	public void setObjectId(String columnObjectId) {
		map.put(PartyFeed.COLUMN_OBJECT_ID, columnObjectId);
	}

	public String getPartyName() {
		return (String) map.get(PartyFeed.COLUMN_PARTY_NAME);
	}

	public void setPartyName(String partyName) {
		map.put(PartyFeed.COLUMN_PARTY_NAME, partyName);
	}

	public String getPartyCode() {
		return (String) map.get(PartyFeed.COLUMN_PARTY_CODE);
	}

	public void setPartyCode(String partyCode) {
		map.put(PartyFeed.COLUMN_PARTY_CODE, partyCode);
	}

	public String getSymbolThumb() {
		return (String) map.get(PartyFeed.COLUMN_PARTY_SYMBOL_THUMB);
	}

	public void setSymbolThumb(String symbolThumb) {
		map.put(PartyFeed.COLUMN_PARTY_SYMBOL_THUMB, symbolThumb);
	}

	public int getVersion() {
		// Unboxes the stored Integer, so it throws NullPointerException if setVersion was never
		// called on this instance.
		return (Integer) map.get(PartyFeed.COLUMN_VERSION);
	}

	public void setVersion(int columnVersion) {
		map.put(PartyFeed.COLUMN_VERSION, columnVersion);
	}
}
