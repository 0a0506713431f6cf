package com.alsanix.android.util;

import android.content.Context;

import com.alsanix.android.R;

import java.io.IOException;

import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTBillingUtil
{
	/**
	 * Splits the resource on newlines, reverses line order and joins with "+". E.g. "A\nB\nC"
	 * gives "C+B+A".
	 */
	public static String getApplicationPublicKey(Context context) throws IOException
	{
		//get a string from resources
		String applicationKey = context.getString(R.string.iab_licence_key);

		//break into array of lines
		String lines[] = applicationKey.split("\n");

		//reverse the contents of the lines array
		String[] reversedLines = JSAArrayUtil.reverse(lines, String.class);

		//bring the string back together again
		String reversedString = JSAArrayUtil.join(reversedLines, "+");

		return reversedString;
	}


	public enum BillingType
	{
		IN_APP_PURCHASE("inapp"),
		SUBSCRIPTION("subs");

		private final String mValue;

		BillingType(String value)
		{
			mValue = value;
		}

		/**
		 * Case-sensitive exact match. Null or unknown values throw.
		 */
		public static BillingType getByValue(String value)
		{
			for(BillingType e : values())
			{
				if(e.mValue.equals(value))
				{
					return e;
				}
			}

			throw new IllegalArgumentException("unknown billing type value: " + value);
		}
	}

}
