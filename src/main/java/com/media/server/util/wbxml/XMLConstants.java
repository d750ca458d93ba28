/*
 * Holds the single-byte codes and bit masks that the compilers in this package write into, or
 * apply to, the WBXML stream. END closes attribute lists and elements. STR_END is written as the
 * whole string table when none is used. LITERAL, LITERAL_C and LITERAL_AC come before attribute or
 * tag names that the encoder's tables lack.
 */
package com.media.server.util.wbxml;

public class XMLConstants
{
	// various constants from the WBXML architecture
	final static byte	ATTRIBUTE_BYTE_MASK		= (byte)0x80;
	/**
	 * Set or cleared on a tag code to say whether the element has content and so needs a closing
	 * END.
	 */
	final static byte	CONTENT_BYTE_MASK		= (byte)0x40;
	final static byte	TYPE_WBWML				= (byte)0x00;
	final static byte	TYPE_WBSI				= (byte)0x01;
	final static byte	TYPE_WBSL				= (byte)0x02;
	final static byte	TYPE_MMC_1_0			= (byte)0x03;
	final static byte	TYPE_MMC_1_1			= (byte)0x04;
	final static byte	TYPE_MMC_2_0			= (byte)0x05;
	final static byte	SWITCH_PAGE				= (byte)0x00;
	final static byte	END						= (byte)0x01;
	final static byte	ENTITY					= (byte)0x02;
	final static byte	STR_I					= (byte)0x03;
	final static byte	LITERAL					= (byte)0x04;
	final static byte	EXT_I_0					= (byte)0x40;
	final static byte 	EXT_I_1					= (byte)0x41;
	final static byte 	EXT_I_2					= (byte)0x42;
	final static byte 	PI						= (byte)0x43;
	final static byte	LITERAL_C				= (byte)0x44;
	final static byte 	EXT_T_0					= (byte)0x80;
	final static byte 	EXT_T_1					= (byte)0x81;
	final static byte 	EXT_T_2					= (byte)0x82;
	final static byte 	STR_T					= (byte)0x83;
	final static byte 	LITERAL_A				= (byte)0x84;
	final static byte 	EXT_0					= (byte)0xc0;
	final static byte 	EXT_1					= (byte)0xc1;
	final static byte 	EXT_2					= (byte)0xc2;
	final static byte 	OPAQUE					= (byte)0xc3;
	final static byte	LITERAL_AC				= (byte)0xc4;
	final static byte	STR_END					= (byte)0x00;
}
