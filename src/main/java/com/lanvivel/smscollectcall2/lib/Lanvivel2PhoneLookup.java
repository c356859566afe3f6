/*
 * Looks up contact data for phone numbers through the contacts provider. getContactId maps a
 * number to a contact id, or -1 when there is none. getPhotoUri and getDisplayPhotoUri then turn
 * that id into a photo URI, or null when the id is negative or no photo exists. getNameBest scans
 * every phone row, normalising each stored number with getPurePhoneNumber before comparing it to
 * the sender.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;

public class Lanvivel2PhoneLookup
{
	final String TAG = "Deowave2PhoneLookup";

	/**
	 * Returns the thumbnail photo URI only when querying it yields a row; the caller receives a
	 * URI, not image data.
	 */
	public Uri getPhotoUri(Context context, long id)
	{
		if(id < 0)
		{
			return null;
		}

		Uri uri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY
			);

		Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.Photo.PHOTO},  null, null, null);
		if(c == null)
		{
			return null;
		}

		if(c.moveToFirst())
		{
			c.close();
			return uri;
		}
		c.close();
		return null;
	}

	public Uri getDisplayPhotoUri(Context context, long id)
	{
		if(id < 0)
		{
			return null;
		}

		Uri uri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
				ContactsContract.Contacts.Photo.DISPLAY_PHOTO
		);

		try
		{
			// The descriptor is opened only to test that a full-size photo exists. With no display
			// photo, opening it throws FileNotFoundException, an IOException, so null is returned.
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			fd.close();
		}
		catch(IOException ex)
		{
			return null;
		}
		return uri;
	}


	/*-------------------------------------------------------
		문자열로 입력되는 전화번호형태에서 '(', ')' 등의 문자를 제외하고 숫자(및 '*', '#')만 리턴한다
		bPlusFlag - true 면 '+' 문자도 제거되고, false 면 '+' 문자는 남긴다
		bRemoveHeadZero - true 면 숫자앞의 0 은 모두 삭제된다
	 -------------------------------------------------------*/
	public String getPurePhoneNumber(String strPhoneNumber, boolean bPlusFlag, boolean bRemoveHeadZero)
	{
		// bPlusFlag false gives "[^0-9*#+]+", which keeps '+'; true gives "[^0-9*#]+", which drops
		// it. Example: "+82 (10) 1234-5678" with (false,false) becomes "+821012345678". With
		// (true,true), "010-1234-5678" becomes "01012345678" and then "1012345678".
		String strPattern = "[" + (!bPlusFlag ? "^0-9*#+" : "^0-9*#") + "]+";
		strPhoneNumber = strPhoneNumber.replaceAll(strPattern, "");

		if(bRemoveHeadZero)
		{
			// Removes every leading zero, so an all-zero number becomes "".
			strPattern = "^[0]+";
			strPhoneNumber = strPhoneNumber.replaceAll(strPattern, "");
		}
		return strPhoneNumber;
	}

	/*-------------------------------------------------------
		연락처 번호가 7자리 이상이면 입력된 전화번호의 뒷자리와 일치하는 경우, 7자리 미만이면 정확히 일치하는 경우 연락처에서 이름만을 얻어온다
		일치하는 연락처가 없는 경우 이름은 "" 으로 리턴
	 -------------------------------------------------------*/
	public String getNameBest(Context context, String strSenderPhoneNumber)
	{
		// Scans every phone row with no filter and returns the first match in cursor order. The
		// sender number is not normalised, so it must already be plain digits. Example: the stored
		// "010-1234-5678" normalises to "1012345678", and the sender "+821012345678" ends with it,
		// so it matches. A matched row with a null display name makes the method return null
		// instead of "".
		Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]
				{
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID,		// 0
						ContactsContract.CommonDataKinds.Phone.NUMBER,			// 1
						ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,		// 2
				}, null, null, null);

		String strPhoneName = "";
		if(cur != null)
		{
			cur.moveToFirst();
			int cnt = cur.getCount();
			for(int i=0; i < cnt; i++)
			{
				cur.getLong(0);
				String strPhoneNumber = cur.getString(1);
				if(strPhoneNumber != null)
				{
					strPhoneNumber = getPurePhoneNumber(strPhoneNumber, true, true);
					String strName = cur.getString(2);	// null 일순 있다

					if(strPhoneNumber.length() >= 7)
					{
						if(strSenderPhoneNumber.endsWith(strPhoneNumber))
						{
							Log.d(TAG, "subPhoneNumber=" + strPhoneNumber + "(" + strPhoneNumber + ")" + "-sender=" + strSenderPhoneNumber);
							strPhoneName = strName;
							break;
						}
					}
					else if(strSenderPhoneNumber.equals(strPhoneNumber))
					{
						strPhoneName = strName;
						break;
					}
				}
				cur.moveToNext();
			}
			cur.close();
		}

		return strPhoneName;
	}

	/*-------------------------------------------------------
		입력된 전화번호에 해당하는 contactsid 를 찾아서 리턴한다
	 -------------------------------------------------------*/
	public long getContactId(Context context, String strPhoneNumber)
	{
		String[] PROJ = new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts._ID,
		};

		// The filter URI lets the provider do its own number matching. Encoding keeps '+' and '#'
		// intact in the path. Only the first row's id is used.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strPhoneNumber));
		Cursor cursor = context.getContentResolver().query(uri, PROJ,  null, null, null );
		if(cursor != null)
		{
			long lContactId = -1;

			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				lContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));	// contactsid
			}
			cursor.close();
			return lContactId;
		}
		return -1;
	}
}
