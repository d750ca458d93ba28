package com.media.server.util.wbxml;

import com.media.server.util.ByteUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A WBXML encoder for Service Indication documents. It writes the created and si-expires attribute
 * values into the buffer as opaque packed-decimal date bytes, and returns every other value
 * unchanged.
 */
public class WBSI extends WBXML implements SIConstants
{
	public String encodeAttributeValue(int code, String attributeValue, 
			XMLBuffer xmlBuffer)
	{
		if ((code == getXMLAttributeNumber(CREATED, attributeValue, 
				xmlBuffer.getTagCodePage()).getToken()) ||
			(code == getXMLAttributeNumber(SI_EXPIRES, attributeValue, 
					xmlBuffer.getTagCodePage()).getToken())
		   )
		{
			xmlBuffer.addOpaque(procDateStr(attributeValue));
			// The empty return stands for a value already written to the buffer as opaque data.
			return "";
		}
		else
		{
			return attributeValue;
		}
	}

	/**
	 * Encodes Date and Time into the format
	 * 
	 * @param dateStr Input Date String in format <issue-year>-<issue-month>-<issue-day>T<issue-hour>:<issue-minutes>:<issue-seconds>Z
	 * @return byte array where read left to right represents the IssueYear IssueMonth IssueDay IssueHour: IssueMinutes IssueSeconds
	 */
	private byte[] procDateStr(String dateStr)
	{
		Date d;
		
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat(SIMessage.FORMAT_PATTERN);
			// The quoted 'Z' in the pattern is a literal, so parsing and the Date getters below
			// both use the default time zone, and the fields match the text.
			d = formatter.parse(dateStr);
		} 
		catch (ParseException e)
		{
			throw new XMLCompilerException("Malformed date: " + dateStr);
		}
		
		int fullYear = d.getYear() + 1900; 
		// A four-digit year splits into its first two digits (century) and its last two digits
		// (year).
		int century = (int) (Math.floor(fullYear / 100f));
		int year = fullYear - century * 100; 
		int month = d.getMonth() + 1; 	// java Date month starts with 0
		int dom = d.getDate(); 
		int hod = d.getHours(); 
		int min = d.getMinutes(); 
		int sec = d.getSeconds(); 

		// encode 
		byte[] result = 
		{
			int2byte(century),
			int2byte(year), 
			int2byte(month),
			int2byte(dom)
		};
		
		// Trailing zero time fields are dropped: midnight yields only four bytes, and 10:30:00
		// adds 0x10 and 0x30.
		if (sec == 0)
		{
			if (min == 0)
			{
				if (hod != 0)
				{
					result = ByteUtils.concat(result, new byte[] {int2byte(hod)});
				}
			}
			else
			{
				result = ByteUtils.concat(result, new byte[] {int2byte(hod), int2byte(min)});
			}
		}
		else
		{
			result = ByteUtils.concat(result, new byte[] {int2byte(hod), int2byte(min), int2byte(sec)});
		} 
		
		return result; 
	} 

	
	private static byte int2byte(int i)
	{
		// Packs a value 0..99 as two BCD digits, with the tens in the high nibble: 45 becomes
		// 0x45.
		return (byte) (((i / 10) << 4) | (i % 10));
	}
}
