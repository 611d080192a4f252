package es.cylatro.android.lib.accessibility.text;

/**
 * Class to read text char by char, word by word, etc. for a given text cursor position
 */
public class TextReaderController
{
    /**
     * Get the word type for the given char in text
     *
     * @param cArg Character to get type from.
     * @return Word type for the given char.
     */
    private static eWordType getWordType( char cArg )
    {
        // Character.isSpace accepts only space, tab, newline, form feed and carriage return. Other
        // Unicode spaces fall through and count as symbols.
        if( Character.isSpace( cArg ) )
            return eWordType.WT_NONE;

        if( Character.isLetterOrDigit( cArg ) )
            return eWordType.WT_ALPHA;

        // Punctuation runs such as "..." share one type and so form a single word.
        return eWordType.WT_SYMBOL;
    }

    /**
     * Returns true if the argument char is a word separator for the given word type
     */
    private static boolean isWordSep( char cArg, eWordType wordType )
    {
        eWordType currentType = getWordType( cArg );

        // Whitespace always ends a word. Otherwise a word ends where the char type changes, so
        // "ab," splits into "ab" and ",".
        return ( ( currentType == eWordType.WT_NONE ) || ( wordType != currentType ) );
    }

    /**
     * Returns true if the argument char is a white space
     */
    private static boolean isWhiteSpace( char cArg )
    {
        return Character.isSpace( cArg );
    }


    /**
     * Returns true for paragraph separators, namely if cArg is a '\n' or a '\r'
     */
    private static boolean isParagraphSep( char cArg )
    {
        return ( ( cArg == '\n' ) || ( cArg == '\r' ) );
    }

    /**
     * Returns true for sentence separators, namely if cArg is a '\n', a '\r', a '!', a '?', or a '.'
     */
    public static boolean isSentenceSep( char cArg )
    {
        return ( ( cArg == '\n' ) || ( cArg == '\r' ) || ( cArg == '.' ) || ( cArg == '?' ) || ( cArg == '!' ) );
    }

    /**
     * Return the word starting at offset iTextPos
     *
     * @param sText     Text to search in
     * @param iTextPos  Current cursor position
     * @return The word starting at the given position
     */
    public static String getWord( String sText, int iTextPos )
    {
        String sRet;
        int iCurPos, iStartPos;
        eWordType wordType;

        sRet = null;

        // The -1 test runs before sText.length(), so a -1 from the find* methods returns null even
        // when sText is null. Callers must pass -1 or a position of 0 or more.
        if( iTextPos == -1 || iTextPos >= sText.length() )
            return sRet;

        int iLen = sText.length();

        // Get initial char in the word and its type
        iStartPos = iTextPos;
        // The first char fixes the word type. If it is whitespace, null is returned. Example: in
        // "ab, cd" position 0 gives "ab", position 2 gives "," and position 3 gives null.
        wordType = TextReaderController.getWordType( sText.charAt( iStartPos ) );

        iCurPos = iStartPos;
        // Move forward until we find a sep.
        while( iCurPos < iLen )
        {
            if( isWordSep( sText.charAt( iCurPos ), wordType ) )
                break;

            iCurPos++;
        }

        // Have we got characters to return?
        if( iCurPos - iStartPos > 0 )
        {
            sRet = sText.substring( iStartPos, iCurPos );
        }

        return sRet;
    }

    /**
     * Return the sentence starting at offset iTextPos
     *
     * @param sText     Text to search in
     * @param iTextPos  Current cursor position
     * @return The sentence starting at the given position
     */
    public static String getSentence( String sText, int iTextPos )
    {
        String sRet;
        int iCurPos, iStartPos;

        sRet = null;

        if( iTextPos == -1 || iTextPos >= sText.length() )
            return sRet;

        int iLen = sText.length();
        iStartPos = iTextPos;
        iCurPos = iStartPos;
        // Move forward until we find a sep.
        while( iCurPos < iLen )
        {
            // The separator itself is excluded: in "Hi there. Next" position 0 yields "Hi there".
            // A start on a separator yields null.
            if( isSentenceSep( sText.charAt( iCurPos ) ) )
                break;

            iCurPos++;
        }

        // Trailing whitespace before the separator is trimmed. When the sentence starts on
        // whitespace this can move iCurPos below iStartPos, and the length check below then gives
        // null.
        while( iCurPos > 0 && isWhiteSpace( sText.charAt( iCurPos - 1 ) ) )
        {
            iCurPos--;
        }


        // Have we got characters to return?
        if( iCurPos - iStartPos > 0 )
        {
            sRet = sText.substring( iStartPos, iCurPos );
        }

        return sRet;
    }

    /**
     * Return the character pointed by offset iTextPos
     *
     * @param sText     Text to search in
     * @param iTextPos  Current cursor position
     * @return The character at the given position
     */
    public static String getCharacter( String sText, int iTextPos )
    {
        String sRet = null;

        if( iTextPos != -1 && iTextPos < sText.length() )
        {
            sRet = new String( "" + sText.charAt( iTextPos ) );
        }


        return sRet;
    }

    /**
     * Return the paragraph starting at offset iTextPos
     *
     * @param sText     Text to search in
     * @param iTextPos  Current cursor position
     * @return The paragraph starting at the given position
     */
    public static String getParagraph( String sText, int iTextPos )
    {
        String sRet;
        int iCurPos, iStartPos;

        sRet = null;

        if( iTextPos == -1 || iTextPos >= sText.length() )
            return sRet;

        int iLen = sText.length();
        iStartPos = iTextPos;
        iCurPos = iStartPos;
        // Move forward until we find a sep.
        while( iCurPos < iLen )
        {
            // Only '\n' and '\r' end a paragraph, so '.' and other sentence separators stay inside
            // it.
            if( isParagraphSep( sText.charAt( iCurPos ) ) )
                break;

            iCurPos++;
        }

        while( iCurPos > 0 && isWhiteSpace( sText.charAt( iCurPos - 1 ) ) )
        {
            iCurPos--;
        }


        // Have we got characters to return?
        if( iCurPos - iStartPos > 0 )
        {
            sRet = sText.substring( iStartPos, iCurPos );
        }

        return sRet;
    }


    /**
     * Current word analyzing information
     */
    static public int findCurWordPos( String sText, int iTextPos )
    {
        // Positions past the end are clamped to the last char. findCurCharacterPos does not clamp
        // and returns -1 for them.
        if( iTextPos < 0 || sText == null || sText.length() == 0 )
            return -1;

        int iCurTextPos;
        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        iCurTextPos = iTextPos;

        // A cursor on whitespace moves back to the end of the preceding word. The loop stops at 0,
        // so leading whitespace leaves the position on a space and getWord returns null. Example:
        // in "ab  cd" position 3 steps back to 1 and the result is 0.
        while( iCurTextPos > 0 && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            --iCurTextPos;

        // if iCurTextPos is < zero now, all the segment starting at the first character is full of white spaces
        if( iCurTextPos < 0 )
            return -1;

        eWordType nCurWordType = getWordType( sText.charAt( iCurTextPos ) );

        // Search word's start position for the initially selected char
        while( iCurTextPos > 0 )
        {
            if( isWordSep( sText.charAt( iCurTextPos - 1 ), nCurWordType ) )
                break;

            --iCurTextPos;
        };
        return iCurTextPos;
    }

    /**
     *  Current sentence analyzing information
     */
    static public int findCurSentencePos( String sText, int iTextPos )
    {
        if( iTextPos < 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        // Whitespace and separators under the cursor are skipped backward, so a cursor just after
        // a period belongs to the sentence that period closes. Example: in "One. Two" position 4
        // yields 0 and position 6 yields 5.
        int iCurTextPos = iTextPos;

        // Skip possible initial white spaces
        while( iCurTextPos > 0 && ( isWhiteSpace( sText.charAt( iCurTextPos ) ) || isSentenceSep( sText.charAt( iCurTextPos ) ) ) )
            --iCurTextPos;

        // if iCurTextPos is < zero now, all the segment is white spaces
        if( iCurTextPos < 0 )
            return -1;

        // Search sentence's start position
        while( iCurTextPos > 0 )
        {
            if( isSentenceSep( sText.charAt( iCurTextPos - 1 ) ) )
                break;

            --iCurTextPos;
        };

        // The returned position is the first char to read. For text that is all whitespace it
        // reaches iLen, and getSentence then returns null.
        while( iCurTextPos < iLen && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;

        return iCurTextPos;
    }

    /**
     * Current character analyzing information
     */
    static public int findCurCharacterPos( String sText, int iTextPos )
    {
        if( iTextPos < 0 || sText == null||iTextPos>=sText.length() )
            return -1;

        // No clamping here: positions at or past the end give -1.
        return iTextPos;
    }


    /**
     *  Current paragraph analyzing information
     */
    static public int findCurParagraphPos( String sText, int iTextPos )
    {
        if( iTextPos < 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        // Whitespace and line breaks under the cursor are skipped backward, so a cursor on a blank
        // line belongs to the paragraph above it.
        int iCurTextPos = iTextPos;

        // Skip possible initial white spaces
        while( iCurTextPos > 0 && ( isWhiteSpace( sText.charAt( iCurTextPos ) ) || isParagraphSep( sText.charAt( iCurTextPos ) ) ) )
            --iCurTextPos;

        // if iCurTextPos is < zero now, all the segment is white spaces
        if( iCurTextPos < 0 )
            return -1;

        // Search paragraph's start position
        while( iCurTextPos > 0 )
        {
            if( isParagraphSep( sText.charAt( iCurTextPos - 1 ) ) )
                break;

            --iCurTextPos;
        };

        while( iCurTextPos < iLen && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;

        return iCurTextPos;
    }


    static public int findPrevWordPos( String sText, int iTextPos )
    {
        // Position 0 has nothing before it, so it gives -1.
        if( iTextPos <= 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        int iCurTextPos = iTextPos;
        // If the cursor is on whitespace the type is WT_NONE, every char separates, and the next
        // loop does not move.
        eWordType currentWordType = getWordType( sText.charAt( iCurTextPos ) );

        // Search for the end of the previous word
        while( iCurTextPos > 0 && !isWordSep( sText.charAt( iCurTextPos ), currentWordType ) )
            --iCurTextPos;


        // if iCurTextPos is < zero now, all the segment is reached
        if( iCurTextPos < 0 )
            return -1;


        // Skip spaces until the start of the next word, if any
        while( iCurTextPos > 0 && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            --iCurTextPos;

        // if iCurTextPos is < zero now, all the segment is reached
        if( iCurTextPos < 0 )
            return -1;


        // After backing out of the current word and over spaces, the type is read again from the
        // last char of the earlier word. Example: "ab cd" with the cursor at 4 goes to 2, then 1,
        // and returns 0. When the cursor is already in the first word, the scan stops at 0 and 0
        // is returned.
        currentWordType = getWordType( sText.charAt( iCurTextPos ) );

        // Search word's start position for the initially selected char
        while( iCurTextPos > 0 )
        {
            if( isWordSep( sText.charAt( iCurTextPos - 1 ), currentWordType ) )
                break;

            --iCurTextPos;
        };

        return iCurTextPos;
    }


    static public final int findPrevCharacterPos( String sText, int iTextPos )
    {
        if( iTextPos <= 0 || sText == null )
            return -1;

        // Only the lower bound is checked; the result is not compared with sText's length.
        return iTextPos - 1;
    }


    static public int findPrevSentencePos( String sText, int iTextPos )
    {
        if( iTextPos <= 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        // Example: "One. Two" from position 6 stops on '.' at 3, skips back to 2, and returns 0. A
        // cursor sitting on a separator stays there, so the sentence that separator closes is
        // returned.
        int iCurTextPos = iTextPos;

        // Search for the sentence previous to the current sentence
        while( iCurTextPos > 0 && !isSentenceSep( sText.charAt( iCurTextPos ) ) )
            --iCurTextPos;


        // if iCurTextPos is < zero now, all the segment is reached
        if( iCurTextPos < 0 )
            return -1;

        // Skip separators
        while( iCurTextPos > 0 && ( isWhiteSpace( sText.charAt( iCurTextPos ) ) || isSentenceSep( sText.charAt( iCurTextPos ) ) ) )
            --iCurTextPos;

        if( iCurTextPos < 0 )
            return -1;


        // Skip the string until the next sentence separator is found, if any
        while( iCurTextPos > 0 )
        {
            if( isSentenceSep( sText.charAt( iCurTextPos - 1 ) ) )
                break;

            --iCurTextPos;
        };

        // Finally, skip until next good character to start speaking
        while( iCurTextPos < iLen && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;


        return iCurTextPos;
    }


    static public int findPrevParagraphPos( String sText, int iTextPos )
    {
        if( iTextPos <= 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        // Example: in "a\n\nb" from position 3, the back scan stops on '\n' at 2, skipping
        // separators reaches 0, and 0 is returned.
        int iCurTextPos = iTextPos;

        // Search for the paragraph previous to the current paragraph
        while( iCurTextPos > 0 && !isParagraphSep( sText.charAt( iCurTextPos ) ) )
            --iCurTextPos;


        // if iCurTextPos is < zero now, all the segment is reached
        if( iCurTextPos < 0 )
            return -1;

        // Skip separators
        while( iCurTextPos > 0 && ( isWhiteSpace( sText.charAt( iCurTextPos ) ) || isParagraphSep( sText.charAt( iCurTextPos ) ) ) )
            --iCurTextPos;

        if( iCurTextPos < 0 )
            return -1;


        // Skip the string until the paragraph separator is found, if any
        while( iCurTextPos > 0 )
        {
            if( isParagraphSep( sText.charAt( iCurTextPos - 1 ) ) )
                break;

            --iCurTextPos;
        };

        // Finally, skip until next good character to start speaking
        while( iCurTextPos < iLen && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;



        return iCurTextPos;
    }

    public static int findNextWordPos( String sText, int iTextPos )
    {
        if( iTextPos < 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        int iCurTextPos = iTextPos;

        // Jump possible initial white spaces
        while( iCurTextPos < iLen && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;

        // Reaching the end returns iLen rather than -1, and getWord then gives null.
        if( iCurTextPos >= iLen )
            return iCurTextPos;

        // A cursor on whitespace first moves onto the following word, and that word is then
        // skipped as the current one. Example: "ab cd" from 0 returns 3. "ab,cd" from 0 returns 2,
        // so "," is the next word.
        eWordType nCurCharType = getWordType( sText.charAt( iCurTextPos ) );

        // Search for a word type separator that signals the end of current word
        while( iCurTextPos < iLen && !isWordSep( sText.charAt( iCurTextPos ), nCurCharType ) )
            ++iCurTextPos;

        // Jump possible final white spaces
        while( iCurTextPos < iLen && isWhiteSpace( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;

        return iCurTextPos;
    }


    public static int findNextSentencePos( String sText, int iTextPos )
    {
        if( iTextPos < 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        // Example: "Hi?! Yes" from 0 stops on '?' at 2, then skips "?! " and returns 5.
        // Consecutive separators and "\r\n" pairs are consumed together.
        int iCurTextPos = iTextPos;

        // Search for a sentence type separator that signals the end of current sentence
        while( iCurTextPos < iLen && !isSentenceSep( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;

        // No separator ahead gives iLen, so getSentence returns null.
        if( iCurTextPos >= iLen )
            return iCurTextPos;

        // Jump possible final white spaces
        while( iCurTextPos < iLen && ( isWhiteSpace( sText.charAt( iCurTextPos ) ) || isSentenceSep( sText.charAt( iCurTextPos ) ) ) )
            ++iCurTextPos;

        return iCurTextPos;
    }

    static public int findNextCharacterPos( String sText, int iTextPos )
    {
        // The last char has no next one. For an empty string length()-1 is -1, so every position
        // gives -1.
        if( iTextPos < 0 || sText == null || iTextPos>=sText.length()-1)
            return -1;


        return iTextPos+1;
    }

    public static int findNextParagraphPos( String sText, int iTextPos )
    {
        if( iTextPos < 0 || sText == null || sText.length() == 0 )
            return -1;

        int iLen = sText.length();

        // If the cursor position is beyond the segment text, position the cursor on the last text char
        if( iTextPos >= iLen )
            iTextPos = iLen - 1;

        // Line breaks and indentation after the paragraph are consumed together, so blank lines
        // never count as paragraphs of their own.
        int iCurTextPos = iTextPos;

        // Search for a paragraph type separator that signals the end of current paragraph
        while( iCurTextPos < iLen && !isParagraphSep( sText.charAt( iCurTextPos ) ) )
            ++iCurTextPos;

        if( iCurTextPos >= iLen )
            return iCurTextPos;

        // Jump possible final white spaces
        while( iCurTextPos < iLen && ( isWhiteSpace( sText.charAt( iCurTextPos ) ) || isParagraphSep( sText.charAt( iCurTextPos ) ) ) )
            ++iCurTextPos;

        return iCurTextPos;
    }


    //! Returns the current word for the text starting at the specified iTextPos offset
    public static String getCurWord( String sText, int iTextPos )
    {
        // Every get* method passes a -1 or iLen from its find* method straight on, and the reader
        // then returns null.
        return ( getWord( sText, findCurWordPos( sText, iTextPos ) ) );
    }

    //! Returns the previous word for the text starting at the specified iTextPos offset
    public static String getPrevWord( String sText, int iTextPos )
    {
        return ( getWord( sText, findPrevWordPos( sText, iTextPos ) ) );
    }

    //! Returns the next word for the text starting at the specified iTextPos offset
    public static String getNextWord( String sText, int iTextPos )
    {
        return ( getWord( sText, findNextWordPos( sText, iTextPos ) ) );
    }

    //! Returns the current sentence for the text starting at the specified iTextPos offset
    public static String getCurSentence( String sText, int iTextPos )
    {
        return ( getSentence( sText, findCurSentencePos( sText, iTextPos ) ) );
    }

    //! Returns the previous sentence for the text starting at the specified iTextPos offset
    public static String getPrevSentence( String sText, int iTextPos )
    {
        return ( getSentence( sText, findPrevSentencePos( sText, iTextPos ) ) );
    }

    //! Returns the next sentence for the text starting at the specified iTextPos offset
    public static String getNextSentence( String sText, int iTextPos )
    {
        return ( getSentence( sText, findNextSentencePos( sText, iTextPos ) ) );
    }


    //! Returns the current paragraph for the text starting at the specified iTextPos offset
    public static String getCurParagraph( String sText, int iTextPos )
    {
        return ( getParagraph( sText, findCurParagraphPos( sText, iTextPos ) ) );
    }

    //! Returns the previous paragraph for the text starting at the specified iTextPos offset
    public static String getPrevParagraph( String sText, int iTextPos )
    {
        return ( getParagraph( sText, findPrevParagraphPos( sText, iTextPos ) ) );
    }

    //! Returns the next paragraph for the text starting at the specified iTextPos offset
    public static String getNextParagraph( String sText, int iTextPos )
    {
        return ( getParagraph( sText, findNextParagraphPos( sText, iTextPos ) ) );
    }


    // Internal type used to get the type of char that we are reading
    private enum eWordType
    {
        WT_NONE,                  // The current char is a white space
        WT_ALPHA,                 // The current char is a letter or a digit
        WT_SYMBOL,                // The current char is a symbol
    }

}
