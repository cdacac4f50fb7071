package com.drabenix.xquery.dynamic.fulltext;

import com.drabenix.util.CharacterClasses;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;

/**
 * Static runtime support methods for the <code>fn:tl:contains-word</code> function.
 */

@SuppressWarnings("Duplicates")
public final class FullText
{

  /**
   * Character class mask of the characters that form a word.
   */
  private static final short WORD_MASK = -32255;

  /**
   * A <code>ClassInfo</code> object for this class.
   */

  public static final ClassInfo CLASS
      = new ClassInfo(FullText.class);

  /**
   * A <code>MethodInfo</code> object for the
   * <code>containsWordCaseInsensitive</code> method of
   * this class.  The method returns <code>0</code> if the word
   * is found in the operand, <code>1</code> otherwise.
   */
  public static final MethodInfo CONTAINS_WORD_CASE_INSENSITIVE
      = new MethodInfo(CLASS,
      "containsWordCaseInsensitive",
      new Class[]{TypedValue.class, TypedValue.class},
      Integer.TYPE);

  /**
   * A <code>MethodInfo</code> object for the
   * <code>containsWordCaseSensitive</code> method of
   * this class.  The method returns <code>0</code> if the word
   * is found in the operand, <code>1</code> otherwise.
   */
  public static final MethodInfo CONTAINS_WORD_CASE_SENSITIVE
      = new MethodInfo(CLASS,
      "containsWordCaseSensitive",
      new Class[]{TypedValue.class, TypedValue.class},
      Integer.TYPE);


  /**
   * Tests if the operand contains a the word <code>word</code>.
   *
   * @param operand the string at which to look.
   * @param word    the string to find.
   * @return Returns <code>true</code> if the word <code>word</code> is found,
   * <code>false</code> otherwise.
   */

  public static XSBoolean containsWord(TypedValue operand, TypedValue word)
    {
      // An empty isCaseSensitive flag falls through to the case-sensitive branch in the method
      // below.
      return containsWord(operand, word, XSBoolean.EMPTY);
    }


  /**
   * Tests if the operand contains a the word <code>word</code>.
   *
   * @param operand the string at which to look.
   * @param word    the string to find.
   * @return Returns <code>true</code> if the word <code>word</code> is found,
   * <code>false</code> otherwise.
   */

  public static XSBoolean containsWord(TypedValue operand, TypedValue word, XSBoolean isCaseSensitive)
    {
      assert (operand != null) : "FullText::containsWord(): operand is null.";
      assert (word != null) : "FullText::containsWord(): word is null.";
      assert (isCaseSensitive != null) : "FullText::containsWord(): isCaseSensitive is null.";
      // An empty operand or word yields the empty boolean, not false.
      if (operand.isEmpty() || word.isEmpty()) {
        return XSBoolean.EMPTY;
      }
      else if (!isCaseSensitive.isEmpty() && !isCaseSensitive.getBooleanValue()) {
        // Case-insensitive matching is used only when the flag is present and false.
        return (containsWordCaseInsensitive(operand, word) == 0) ? XSBoolean.TRUE : XSBoolean.FALSE;
      }
      else {
        return (containsWordCaseSensitive(operand, word) == 0) ? XSBoolean.TRUE : XSBoolean.FALSE;
      }
    }

  /**
   * Tests if the case sensitive operand contains a the word <code>word</code>.
   *
   * @param operand the string at which to look.
   * @param word    the string to find.
   * @return Returns <code>0</code> if the word <code>word</code> is found,
   * <code>1</code> otherwise.
   */

  public static int containsWordCaseSensitive(TypedValue operand, TypedValue word)
    {
      assert (operand != null) : "FullText::containsWordCaseSensitive(): operand is null.";
      assert (word != null) : "FullText::containsWordCaseSensitive(): word is null.";
      boolean isMatched = false;

      int lengthOperand = operand.length();
      int lengthWord = word.length();

      // A zero-length string never matches. The check also keeps word.charAt(0) below in range.
      if (lengthOperand == 0 || lengthWord == 0) {
        return 1;
      }

      int position = 0;
      int index = 0;
      // The state is three-valued. null means a word boundary was just seen, TRUE means the
      // current word is still matching, and FALSE means the rest of the current word is skipped.
      Boolean isInWord = null; // unknown

      while (index < lengthOperand) {
        char targetChar = operand.charAt(index);
        boolean isWordChar = CharacterClasses.isOfType(targetChar, WORD_MASK);
        index++;

        if (isInWord == null) { // unknown
          if (isWordChar) {
            // Only the first character of each word is tested against word's start, so a match can
            // never begin in the middle of a word.
            if (targetChar == word.charAt(position)) {
              isInWord = Boolean.TRUE;
              position++;
            }
            else {
              isInWord = Boolean.FALSE;
            }
          }
        }
        else if (isInWord == Boolean.TRUE) {
          if (isWordChar) {
            if ((position < lengthWord) && (targetChar == word.charAt(position))) {
              // On the operand's last character the match succeeds only if this character
              // completes the word. For example, with operand "cat" and word "cat", position is 2
              // here and 2+1 equals 3.
              if (index == lengthOperand) {
                isMatched = (position + 1) == lengthWord; // overflow
                break;
              }
            }
            else {
              isInWord = Boolean.FALSE;
              position = 0;
            }
            position++;
          }
          else {
            // A boundary right after exactly lengthWord matched characters is a whole-word hit.
            // For example, operand "cat dog" and word "cat" match at the space.
            if (position == lengthWord) {
              isMatched = true; // whole word is scanned from left to right here
              break;
            }
            else {
              isInWord = Boolean.FALSE;
              position = 0;
            }
          }
        }
        else {
          if (!isWordChar) { // word boundary marker (white space)
            isInWord = null; // unknown
            position = 0;
          }
        }
      }

      // a word matched up to the very end of the operand
      if (isInWord == Boolean.TRUE && position == lengthWord) {
        isMatched = true;
      }

      return isMatched ? 0 : 1;
    }

  /**
   * Tests if the operand contains a the word <code>word</code>.
   *
   * @param operand the string at which to look.
   * @param word    the string to find.
   * @return Returns <code>0</code> if the word <code>word</code> is found,
   * <code>1</code> otherwise.
   */

  public static int containsWordCaseInsensitive(TypedValue operand, TypedValue word)
    {
      assert (operand != null) : "FullText::containsWordCaseInsensitive(): operand is null.";
      assert (word != null) : "FullText::containsWordCaseInsensitive(): word is null.";
      // convert word to lowercase
      char[] wordChars = new char[word.length()];
      for (int i = 0; i < wordChars.length; i++) {
        wordChars[i] = Character.toLowerCase(word.charAt(i));
      }

      boolean isMatched = false;

      int lengthOperand = operand.length();
      int lengthWord = word.length();

      if (lengthOperand == 0 || lengthWord == 0) {
        return 1;
      }

      int position = 0;
      int index = 0;
      Boolean isInWord = null; // unknown

      while (index < lengthOperand) {
        // The character class is tested on the lowercased character. This can differ from the
        // case-sensitive variant only if lowercasing changes the character's class.
        char targetChar = Character.toLowerCase(operand.charAt(index));
        boolean isWordChar = CharacterClasses.isOfType(targetChar, WORD_MASK);
        index++;

        if (isInWord == null) { // unknown
          if (isWordChar) {
            // wordChars[0] exists because lengthWord was checked to be non-zero above.
            if (targetChar == wordChars[position]) {
              isInWord = Boolean.TRUE;
              position++;
            }
            else {
              isInWord = Boolean.FALSE;
            }
          }
        }
        else if (isInWord == Boolean.TRUE) {
          if (isWordChar) {
            if ((position < lengthWord) && (targetChar == wordChars[position])) {
              if (index == lengthOperand) {
                isMatched = (position + 1) == lengthWord; // overflow
                break;
              }
            }
            else {
              isInWord = Boolean.FALSE;
              position = 0;
            }
            position++;
          }
          else {
            if (position == lengthWord) {
              isMatched = true; // whole word is here
              break;
            }
            else {
              isInWord = Boolean.FALSE;
              position = 0;
            }
          }
        }
        else {
          if (!isWordChar) { // word boundary marker (white space)
            isInWord = null; // unknown
            position = 0;
          }
        }
      }

      // a word matched up to the very end of the operand
      if (isInWord == Boolean.TRUE && position == lengthWord) {
        isMatched = true;
      }

      return isMatched ? 0 : 1;
    }


  /**
   * Do not instantiate this class.
   */

  private FullText()
    {
      // disable
    }
}
