/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority "com.android.contacts"),
 * which Robolectric does not have. A ContentProvider on an in-memory SQLite database, seeded from
 * stubs/contacts.json, registered by the start and the tests with
 * Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY).
 * It answers what the app asks: the contacts list (DownloadService.getLocalContactsOption), the raw
 * contacts and photo Data rows of a contact, saving a photo into a contact (DownloadService.setContactPhoto),
 * and contacts/<id>/photo, which ContactsContract.Contacts.openContactPhotoInputStream reads.
 * Columns carry ContactsContract's names, so the app's selections run unchanged.
 */
package contacts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

public class ContactsStandIn extends ContentProvider {

	private static final String TABLE_CONTACTS = "contacts";
	private static final String TABLE_RAW_CONTACTS = "raw_contacts";
	private static final String TABLE_DATA = "data";

	private static final int CONTACTS = 1;
	private static final int CONTACT_PHOTO = 2;
	private static final int RAW_CONTACTS = 3;
	private static final int DATA = 4;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		sMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#/" + Contacts.Photo.CONTENT_DIRECTORY, CONTACT_PHOTO);
		sMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
	}

	/** The seed data, in the working directory (the project folder). */
	private static final File SEED_FILE = new File("stubs/contacts.json");

	/** The database of the provider made last: a new provider (a new phone) closes it. */
	private static SQLiteDatabase sLastDb;

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		if (sLastDb != null) {
			sLastDb.close();
		}
		// A fresh in-memory database is seeded on every create, so nothing written survives a new
		// provider, unlike the phone's provider, which keeps contacts on disk.
		mDb = sLastDb = SQLiteDatabase.create(null);
		// Only these columns exist in this stub. A projection or selection naming any other
		// ContactsContract column, such as Contacts.LOOKUP_KEY, fails with an SQL error, while the
		// real provider has those columns.
		mDb.execSQL("CREATE TABLE " + TABLE_CONTACTS + " ("
				+ Contacts._ID + " INTEGER PRIMARY KEY, "
				+ Contacts.DISPLAY_NAME + " TEXT, "
				+ Contacts.HAS_PHONE_NUMBER + " INTEGER NOT NULL DEFAULT 0, "
				+ Contacts.IN_VISIBLE_GROUP + " INTEGER NOT NULL DEFAULT 1, "
				+ Contacts.PHOTO_ID + " INTEGER)");
		mDb.execSQL("CREATE TABLE " + TABLE_RAW_CONTACTS + " ("
				+ RawContacts._ID + " INTEGER PRIMARY KEY, "
				+ RawContacts.CONTACT_ID + " INTEGER NOT NULL)");
		mDb.execSQL("CREATE TABLE " + TABLE_DATA + " ("
				+ Data._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Data.RAW_CONTACT_ID + " INTEGER NOT NULL, "
				+ Data.MIMETYPE + " TEXT NOT NULL, "
				+ Data.IS_SUPER_PRIMARY + " INTEGER NOT NULL DEFAULT 0, "
				+ Photo.PHOTO + " BLOB)");
		try {
			seed(readSeedFile());
		} catch (IOException e) {
			throw new IllegalStateException("cannot read contacts seed " + SEED_FILE.getAbsolutePath(), e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad contacts seed " + SEED_FILE.getAbsolutePath(), e);
		}
		return true;
	}

	private JSONObject readSeedFile() throws IOException, JSONException {
		StringBuilder text = new StringBuilder();
		Reader reader = new InputStreamReader(new FileInputStream(SEED_FILE), "UTF-8");
		try {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				text.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return new JSONObject(text.toString());
	}

	private void seed(JSONObject seed) throws JSONException {
		JSONArray contacts = seed.getJSONArray("contacts");
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.getJSONObject(i);
			long contactId = contact.getLong("_id");
			long rawContactId = contact.getLong("raw_contact_id");

			ContentValues values = new ContentValues();
			values.put(Contacts._ID, contactId);
			values.put(Contacts.DISPLAY_NAME, contact.getString("display_name"));
			values.put(Contacts.HAS_PHONE_NUMBER, contact.getInt("has_phone_number"));
			values.put(Contacts.IN_VISIBLE_GROUP, contact.getInt("in_visible_group"));
			mDb.insertOrThrow(TABLE_CONTACTS, null, values);

			values = new ContentValues();
			values.put(RawContacts._ID, rawContactId);
			values.put(RawContacts.CONTACT_ID, contactId);
			mDb.insertOrThrow(TABLE_RAW_CONTACTS, null, values);

			if (contact.has("photo")) {
				values = new ContentValues();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				values.put(Data.IS_SUPER_PRIMARY, 1);
				values.put(Photo.PHOTO, Base64.decode(contact.getString("photo"), Base64.DEFAULT));
				mDb.insertOrThrow(TABLE_DATA, null, values);
			}
		}
		updatePhotoIds();
	}

	/** Each contact shows its (super primary, else first) photo Data row, or none. */
	private void updatePhotoIds() {
		mDb.execSQL("UPDATE " + TABLE_CONTACTS + " SET " + Contacts.PHOTO_ID + " = ("
				+ "SELECT d." + Data._ID + " FROM " + TABLE_DATA + " d JOIN " + TABLE_RAW_CONTACTS + " r"
				+ " ON d." + Data.RAW_CONTACT_ID + " = r." + RawContacts._ID
				+ " WHERE r." + RawContacts.CONTACT_ID + " = " + TABLE_CONTACTS + "." + Contacts._ID
				+ " AND d." + Data.MIMETYPE + " = ?"
				+ " ORDER BY d." + Data.IS_SUPER_PRIMARY + " DESC, d." + Data._ID + " LIMIT 1)",
				new Object[] { Photo.CONTENT_ITEM_TYPE });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			cursor = mDb.query(TABLE_CONTACTS, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CONTACT_PHOTO:
			// the Data row that is the contact's photo (openContactPhotoInputStream reads its data15)
			String photoOfContact = Data._ID + " = (SELECT " + Contacts.PHOTO_ID + " FROM " + TABLE_CONTACTS
					+ " WHERE " + Contacts._ID + " = ?)";
			String[] photoArgs = new String[] { uri.getPathSegments().get(1) };
			if (selectionArgs != null) {
				photoArgs = DatabaseUtils.appendSelectionArgs(photoArgs, selectionArgs);
			}
			cursor = mDb.query(TABLE_DATA, projection, DatabaseUtils.concatenateWhere(photoOfContact, selection),
					photoArgs, null, null, sortOrder);
			break;
		case RAW_CONTACTS:
			cursor = mDb.query(TABLE_RAW_CONTACTS, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case DATA:
			cursor = mDb.query(TABLE_DATA, projection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the data URI accepts inserts in this stub, so inserting into raw_contacts throws
		// here, though the real provider creates raw contacts that way.
		if (sMatcher.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = mDb.insertOrThrow(TABLE_DATA, null, values);
		updatePhotoIds();
		notifyPhotoChange();
		return ContentUris.withAppendedId(Data.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates, too, are accepted only on the data URI, whereas the real provider also updates
		// raw contacts and contacts.
		if (sMatcher.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = mDb.update(TABLE_DATA, values, selection, selectionArgs);
		if (count > 0) {
			updatePhotoIds();
			notifyPhotoChange();
		}
		return count;
	}

	/** A photo row changed: the Data rows and the contacts (their photo_id and photo) did. */
	private void notifyPhotoChange() {
		getContext().getContentResolver().notifyChange(Data.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Every delete throws in this stub, while the real provider deletes contacts, raw contacts
		// and Data rows.
		throw new UnsupportedOperationException("the app deletes nothing from the contacts: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			return Contacts.CONTENT_TYPE;
		case CONTACT_PHOTO:
			return Photo.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return RawContacts.CONTENT_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		default:
			return null;
		}
	}
}
