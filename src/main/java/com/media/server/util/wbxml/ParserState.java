package com.media.server.util.wbxml;

/**
 * Base state class for parser state machine.<br>
 */
class ParserState
{

    /**
     * Each state is one shared instance, so a state holds no field; what a parse needs, such as
     * the flag that closes a tag, is kept by the parser.
     */
    static final NullState nullstate = new NullState();

    static final StartState startstate = new StartState();

    static final TagState tagstate = new TagState();

    static final AttributeState attributestate = new AttributeState();

    public void enter() {
        // empty body
    }

    public ParserState doRead(final WBXMLParser parser) {
        return nullstate;
    }

    public String toString() {
        return "ParserState";
    }

    /**
     * Parsing begins in NullState, which moves to StartState as long as bytes remain.
     */
    static ParserState getStartState() {
        return nullstate;
    }

    /** Terminal state */
    static class NullState extends ParserState {
        public ParserState doRead(final WBXMLParser parser) {
            if (parser.endOfBytes()) {
                return nullstate;
            }
            return startstate;
        }

        public String toString() {
            return "NullState";
        }
    }

    static class StartState extends ParserState {
        public ParserState doRead(final WBXMLParser parser) {
            if (parser.endOfBytes()) {
                return nullstate;
            }

            // A processing-instruction byte is skipped and what follows is read as attributes.
            if (parser.isPi()) {
                parser.nextByte();
                return attributestate;
            }
            return tagstate;
        }

        public String toString() {
            return "StartState";
        }
    }

    static class TagState extends ParserState {
        public ParserState doRead(final WBXMLParser parser) {
            // Set when a tag with attributes has no content. Once AttributeState returns here, the
            // tag is closed before any new byte is read.
            if (parser.mnoContentFlag) {
                // something like <BR></BR>, add the trailer.
                parser.mnoContentFlag = false;
                parser.endTag();
                return tagstate;
            }

            // Branches that fall through here all advance one more byte through the nextByte at
            // the end.
            if (parser.isEnd()) {
                parser.endTag();
            } else if (parser.isSwitchPage()) {
                // add the switchpage tag to xml buffer; switchPage reads the next token itself
                parser.switchPage(true);
                return tagstate;
            } else if (parser.isStartOfInline()) {
                parser.readTagInline();
            } else if (parser.isStringTableRef()) {
                parser.readTagTableRef();
            } else if (parser.isEntity()) {
                parser.getCurrent().addTextContent(String.valueOf(parser.readEntity()));
            } else if (parser.isOpaque()) {
                parser.getCurrent().addOpaqueContent(parser.readOpaque());
            } else if (parser.isPi()) {
                parser.nextByte();
                return attributestate;
            } else if (parser.isExtension()) {
                parser.readExtension(true);
            }

            else {
                parser.startTag();

                // A tag without attributes is finished here; if it also has no content, it is
                // closed at once.
                if (!parser.hasAttributes()) {
                    if (parser.hasContent()) {
                        parser.nextByte();
                    } else {
                        // this is possible for <BR></BR> or <IMG></IMG>
                        parser.endTag();
                        parser.nextByte();
                    }
                    return tagstate;
                }
                // tag with attributes
                if (parser.hasContent()) {
                    parser.nextByte();
                }
                else {
                    // close the tag on the next read
                    parser.mnoContentFlag = true;
                    parser.nextByte();
                }
                return attributestate;
            }
            parser.nextByte();
            return tagstate;
        }

        public String toString() {
            return "TagState";
        }
    }

    static class AttributeState extends ParserState {
        public ParserState doRead(final WBXMLParser parser) {
            // Stays false for an END byte. A literal name always expects a value; otherwise
            // readAttribute decides.
            boolean expectValue = false;

            // read the attribute
            if (parser.isEnd()) {
                // end of attribute list
                parser.nextByte();
                return tagstate;
            } else if (parser.isSwitchPage()) {
                // add the switchpage tag to xml buffer
                parser.switchPage(false);
                expectValue = parser.readAttribute();
            }

            else if (parser.isLiteral(false)) { // false is for attribute
                expectValue = true;
                parser.readAttributeLiteral();
            }

            else {
                // normal attribute
                expectValue = parser.readAttribute();
            }

            // read the value
            if (parser.isEnd()) {
                // we are done, we have finished reading the attribute-value
                // pair
                parser.nextByte();
                return tagstate;
            } else if (expectValue) {
                // A code-page switch before the value is applied first, so the value is read from
                // the new page.
                if (parser.isSwitchPage()) {
                    parser.switchPage(false);
                    parser.readAttributeValue();
                }

                else { // could be almost anything!
                    parser.readAttributeValue();
                }
            }
            // Attributes keep being read until an END byte returns to TagState.
            return attributestate;
        }

        public String toString() {
            return "AttributeState";
        }
    }

}
