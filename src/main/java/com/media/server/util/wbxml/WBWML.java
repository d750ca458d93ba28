package com.media.server.util.wbxml;

/**
 * <p>
 * WBWML class is concrete implementation of WBXML file.
 * </p>
 *  <p>
 * It provides the functionality to recognize and process String Table references
 * and Variable references which are peculiar to WBXML and corresponding Wap DTD.
 * </p>
 * <p>
 * WBXML provides two ways to reference strings to conserve space. The String Table is
 * a part of code space. Whereas String references which appear inline with the source document
 * are located in the data space.
 * </p>
 * <p>
 * Variable references similarly enable reduced data space by allowing the reuse of a huge
 * String multiple times throughout the document.
 * </p>
 *
 */
public class WBWML extends WBXML
{

    /**
     * Used in Variable stringtable reference
     */
    private static final int NOESC = 0;
    /**
     * Used in Variable stringtable reference to indicate the variable is to be escaped
     */
    private static final int ESC = 1;
    /**
     * Used in Variable stringtable reference to indicate the variable is to be unescaped
     */
    private static final int UNESC = 2;


    /**
     * WBWML overrides <code>hasExtensions()</code> function to provide support for
     * variable references.
     *
     * @return boolean
     */
    protected boolean hasExtensions()
    {
        // Returning true marks this mapping as having extension tokens; the variable handling is
        // in encodeExtension and decodeExtension below.
        return true;
    }

    /**
     * WBWML implements this method to provide a way to encode variables.
     *
     * @param value String data
     * @param xmlBuffer <code>XMLBuffer</code> object
     * @param tagCode int
     */
    protected void encodeExtension(String value, XMLBuffer xmlBuffer, int tagCode)
    {
        // ***********************************************
        // Check for extensions like variables
        // ***********************************************
        int currentPosition;
        // Once at least one '$' has been seen, an empty remainder is not written. A value with no
        // '$' at all is always written, even when it is empty.
        boolean extendedStringFound = false;
        int tokenLength = 0;

        currentPosition = -1;

        // Each pass writes the text up to and including one '$' sequence, then cuts it off, so
        // value only shrinks. For example, "a$$b$x" writes "a$$", then "b", then the variable x.
        while (value.length() > 0 &&
               ((currentPosition = value.indexOf('$')) != -1))
        {
            // may be extension
            extendedStringFound = true;

            // "$$" needs a following character. A lone '$' at the end goes to parseVariable, which
            // writes it as plain text.
            if (((currentPosition + 1) < value.length()) &&
                (value.charAt(currentPosition + 1) == '$'))
            {
                // escaped $$
                currentPosition += 2;
                // write data to that point
                // should be not be any stringtable references
                xmlBuffer.addString(value.substring(0, currentPosition),
                                    false);
            }
            else
            {
                // write data to that point
                // should be not be any
                // stringtable
                // references
                xmlBuffer.addString(value.substring(0, currentPosition),
                                    false);

                // try subset of the string from the first character of
                // the variable found
                tokenLength =
                    parseVariable(value.substring(currentPosition), xmlBuffer);
                // parseVariable returns at least 1 for non-empty input, so each pass moves past
                // the '$' and the loop cannot stall.
                currentPosition += tokenLength;
            }
            value = value.substring(currentPosition);
        }

        if (!extendedStringFound || value.length() > 0)
        {
            // write the remaining text
            xmlBuffer.addString(value, false);
        }
    }

    /**
     * It parses the text string passed into it to identify variable references.
     *
     * @param variable String
     * @param xmlBuffer XMLBuffer
     * @throws XMLCompilerException - when the variable string
     * can not be properly parsed.
     * @return int
     */
    private int parseVariable(String variable, XMLBuffer xmlBuffer)
    {
        int variableLength = 0;
        int variableNameStartPosition = 0;
        int variableNameEndPosition = 0;
        int escapeMethod = 0; // 0 unspecified, 1 escape, 2 unescape

        // encodeExtension always passes text starting with '$', so these two branches are only the
        // edge cases. This one returns 0.
        if (variable == null || variable.length() == 0)
        {
            // no variable
            // do nothing
        }
        else if (variable.length() == 1)
        {
            // last character. It is a $
            xmlBuffer.addString(variable, false);
            variableLength = variable.length();
        }
        else
        {
            // have atleast two characters following the '$'
            variableNameStartPosition = 1;
            variableNameEndPosition = -1;
            escapeMethod = NOESC;

            // Braces form "$(name)" or "$(name:modifier)". Only this form can carry an escape
            // modifier.
            if (variable.charAt(variableNameStartPosition) == '(')
            {
                // braces syntax
                variableNameStartPosition += 1;
                // This is the first ')' anywhere in the remaining text. For "$(foo:e) bar" the end
                // is 7 and 8 characters are consumed.
                variableNameEndPosition = variable.indexOf(')');
                if (variableNameEndPosition == -1)
                {
                    throw new XMLCompilerException(
                        "Braces opened, but not closed for a variable");
                }

                variableLength = variableNameEndPosition + 1;
                escapeMethod =
                    checkEscapeMethod(variable.substring(variableNameStartPosition,
                                                         variableNameEndPosition));
            }

            // Bare form "$name": the name runs over letters, digits and '_'. For "$ab_1-x" the
            // index stops at 5, the name is "ab_1" and 5 characters are consumed.
            if (variableNameEndPosition == -1)
            {
                // no braces - up to first non alphanumeric character found
                char key = variable.charAt(variableNameStartPosition);
                int index = variableNameStartPosition;
                while (Character.isLetterOrDigit(key) ||
                       (key == '_'))
                {
                    index += 1;
                    if (index >= variable.length())
                    {
                        break;
                    }
                    key = variable.charAt(index);
                }

                variableNameEndPosition = index;
                variableLength = index;
            }

            String variableName =
                variable.substring(variableNameStartPosition, variableNameEndPosition);
            // The modifier was already read by checkEscapeMethod, so only the bare name goes on.
            int colonpos = variableName.indexOf(':');
            if (colonpos != -1)
            {
                // strip escaping modifier
                variableName = variableName.substring(0, colonpos);
            }

            // see if there is a number character reference
            String varName = "";
            int index = 0;
            int semicolon = 0;
            int ch = 0;
            char c = '\0';
            while (variableName.length() > 3 && variableName.charAt(index) == '&' &&
                   variableName.charAt(index + 1) == '#')
            {
                semicolon = variableName.indexOf(';');
                int space = variableName.indexOf(' ');
                if (semicolon == -1 || (space != -1 && semicolon > space))
                {
                    throw new XMLCompilerException(
                        "Number format &# indication but no closing ; ");
                }
                index += 2;
                ch = 10;
                if (variableName.charAt(index) == 'x')
                {
                    // &#x prefix
                    if (variableName.length() < 5)
                    {
                        throw new XMLCompilerException(
                            "Number format &# indication and hex indication but no number following ");
                    }
                    ch = 16;
                    index++;
                }
                c = (char) Integer.parseInt(variableName.substring(index, semicolon), ch);
                varName += c;
            }
            if (varName.length() > 0)
            {
                variableName = varName;
            }
            addVariable(variableName, escapeMethod, xmlBuffer);
        }
        return variableLength;
    }

    /**
     * To add a variable reference to the xml buffer
     *
     * @param variableName String
     * @param escapeMethod int
     * @param xmlBuffer XMLBuffer
     */
    final void addVariable(String variableName, int escapeMethod, XMLBuffer xmlBuffer)
    {
        // in the code space (nothing in inline string)
        if (xmlBuffer.usesStringTable())
        {
            // String-table mode writes 0x80, 0x81 or 0x82 for ESC, UNESC and NOESC. Inline mode
            // writes 0x40, 0x41 or 0x42. decodeExtension maps the same codes back, so the two
            // switches must stay in step.
            switch (escapeMethod)
            {
                case ESC:
                    xmlBuffer.addByte(XMLConstants.EXT_T_0);
                    break;
                case UNESC:
                    xmlBuffer.addByte(XMLConstants.EXT_T_1);
                    break;
                case NOESC: // Dont do anything
                // Any escape value other than ESC or UNESC is written as the no-escape code.
                default: // Dont do anything
                    xmlBuffer.addByte(XMLConstants.EXT_T_2);
                    break;
            }
            // string table reference
            xmlBuffer.addString(variableName, true);
        }
        else
        {
            // in the data space (everything in inline string)
            switch (escapeMethod)
            {
                case ESC:
                    xmlBuffer.addByte(XMLConstants.EXT_I_0);
                    break;
                case UNESC:
                    xmlBuffer.addByte(XMLConstants.EXT_I_1);
                    break;
                case NOESC:
                default:
                    xmlBuffer.addByte(XMLConstants.EXT_I_2);
                    break;
            }
            // inline string
            xmlBuffer.addString(variableName, true);
        }
    }

    /**
     * checks the escape modifier used to reference variables.
     *
     * @param variable String
     * @return int
     * @throws XMLCompilerException - when unknown modifiers are used.
     */
    protected final int checkEscapeMethod(String variable)
    {
        int colonpos = variable.indexOf(':');
        int escapeMethod = 0; // 0 undefined 1 escaping 2 unescaping
        // A modifier needs at least one character before the ':'. No colon, or a leading colon,
        // gives NOESC (0).
        if (colonpos > 0)
        {
            // some modifier. Check the syntax
            colonpos++;
            // Lower-casing makes modifiers case-insensitive. The error text shows the lower-cased
            // input.
            String v = variable.toLowerCase(); // to test for alphanumeric
                                               // variable names

            if (v.startsWith("noesc", colonpos) ||
                v.startsWith("n", colonpos))
            {
                // no escaping
                escapeMethod = NOESC;
            }
            else if (v.startsWith("unesc", colonpos) ||
                     v.startsWith("u", colonpos))
            {
                escapeMethod = UNESC;
            }
            else if (v.startsWith("escape", colonpos) ||
                     v.startsWith("e", colonpos))
            {
                escapeMethod = ESC;
            }
            else
            {
                throw new XMLCompilerException(
                    "Syntax error in variable escaping = " + v);
            }
        }
        return escapeMethod;
    }

    /**
     * Reverses the effect of <code>encodingExtension</code> method.
     *
     * @param parser WBXMLParser
     * @param sameTag boolean
     */
    protected void decodeExtension(WBXMLParser parser, boolean sameTag)
    {
        // could be a variable
        String data = "$(";
        String end = "";

        // Any other token leaves end empty, so the closing ')' is not added.
        switch (parser.getToken())
        {
            case XMLConstants.EXT_T_0:
            case XMLConstants.EXT_I_0: // inline and escaped
                end += ":escaped)";
                break;
            case XMLConstants.EXT_T_1:
            case XMLConstants.EXT_I_1: // inline and unescaped
                end += ":unescaped)";
                break;
            case XMLConstants.EXT_T_2:
            case XMLConstants.EXT_I_2: // inline and no flag
                end += ")";
                break;
        }
        // 0x40-0x42 carry an inline string, 0x80-0x82 a string table reference
        String d = "";
        if (parser.getToken() >= 0)
        {
            // inline data
            d = data + parser.getInlineString() + end;
        }
        else
        {
            // stringtable reference
            d = data + parser.getStringTableRef(parser.getUInt()) + end;
        }

        // sameTag selects text content; otherwise the variable becomes part of an attribute value.
        if (sameTag)
        {
            // in text content
            parser.getCurrent().addTextContent(d);
        }
        else
        {
            // in attribute space
            parser.getCurrent().addAttributeValue(d);
        }
    }
}
