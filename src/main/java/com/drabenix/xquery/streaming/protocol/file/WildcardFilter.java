package com.drabenix.xquery.streaming.protocol.file;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.regexp.RegularExpression;
import com.drabenix.util.regexp.compile.CompileException;

import java.io.File;
import java.io.FileFilter;

public class WildcardFilter implements FileFilter {
  /**
   * Regular expression derived from the input copy.
   */
  private RegularExpression m_regExp;

  /**
   * Create instance of the WildcardFilter.
   * 
   * @param filepattern
   *          the wildcard pattern
   */
  public WildcardFilter(String filepattern) {
    try {
      // '?' becomes '.', '*' becomes '.*', and "( ) { } . +" are escaped. For example, "a*.xml"
      // becomes "a.*\.xml".
      m_regExp = new RegularExpression(makeRegExp(filepattern));
      m_regExp.compile();
    }
    catch (CompileException e) {
      // A compile failure is only reported when assertions are on. Otherwise m_regExp is left
      // uncompiled.
      assert (false);
    }
  }
  
  /**
   * Create instance of the WildcardFilter.
   * 
   * @param regexpr the wildcard pattern
   */
  public WildcardFilter(CharArrayReference regexpr) { 
    try {
      m_regExp = new RegularExpression(makeRegExp(regexpr));
      m_regExp.compile();
    }
    catch (CompileException e) {
      assert (false);
    }
  }
  
  /**
   * Tests whether or not the specified abstract pathname should be 
   * included in the pathname list.
   * 
   * @param pathname
   *          pathname to compare
   * 
   * @return true when the pathname matches the regular expression
   */
  public boolean accept(File pathname) {
    return accept(pathname.getName());
  }
  
  /**
   * Tests whether or not the specified abstract pathname should be 
   * included in the pathname list.
   * 
   * @param name
   *          name of the entity to compare
   * 
   * @return true when the name matches the regular expression
   */
  public boolean accept(String name) {
    return m_regExp.match(name);
  }
  
  /**
   * Tests if the passed in string contains any wildcards.
   * 
   * @param value
   *          input string
   * @return true if the value is a string that contains ?, *
   */
  public static boolean isWildcard(CharSequence value) {
    boolean isWildcard = false;
    // The loop stops at the first '*' or '?'. An empty value returns false.
    for (int i = 0, len = value.length(); !isWildcard && i < len; ++i) {
      char val = value.charAt(i);
      isWildcard = val == '*' || val == '?';
    }
    return isWildcard;
  }
  
  /**
   * Converts input string to a regular expression.
   * 
   * @param copy
   *          input string
   * 
   * @return output string
   */
  private static CharArrayReference makeRegExp(String copy) {
    UnsyncStringBuffer uri = new UnsyncStringBuffer();
    int ep, sp = 0, len = copy.length();
    for (ep = 0; ep < len; ++ep) {
      char ch = copy.charAt(ep);
      switch (ch) {
        case '?':
          if (sp != ep) {
            uri.append(copy, sp, ep - sp);
          }
          uri.append('.');
          sp = ep + 1;
          break;
        case '*':
          if (sp != ep) {
            uri.append(copy, sp, ep - sp);
          }
          uri.append('.');
          uri.append('*');
          sp = ep + 1;
          break;
        case '(':
        case ')':
        case '{':
        case '}':
        case '.':
        case '+':
          if (sp != ep) {
            uri.append(copy, sp, ep - sp);
          }
          uri.append('\\');
          uri.append(ch);
          sp = ep + 1;
          break;
      }
    }
    // Appends the text after the last special character, which may be empty.
    uri.append(copy, sp, ep - sp);
    return uri;
  }
  
  /**
   * Converts input uri string to a regular expression.
   * 
   * @param uri
   *          input string
   * 
   * @return output string
   */
  private static CharArrayReference makeRegExp(CharArrayReference uri) {
    CharArrayReference regexpr = null;
    UnsyncStringBuffer uriExpr = null;
    int ep, sp = 0, len = uri.length();
    for (ep = 0; ep < len; ++ep) {
      char ch = uri.charAt(ep);
      switch (ch) {
        case '?':
          if (uriExpr == null) {
            uriExpr = new UnsyncStringBuffer();
          }
          if (sp != ep) {
            uriExpr.append(uri, sp, ep - sp);
          }
          uriExpr.append('.');
          sp = ep + 1;
          break;
        case '*':
          if (uriExpr == null) {
            uriExpr = new UnsyncStringBuffer();
          }
          if (sp != ep) {
            uriExpr.append(uri, sp, ep - sp);
          }
          uriExpr.append('.');
          uriExpr.append('*');
          sp = ep + 1;
          break;
        case '(':
        case ')':
        case '{':
        case '}':
        case '.':
        case '+':
          if (uriExpr == null) {
            uriExpr = new UnsyncStringBuffer();
          }
          if (sp != ep) {
            uriExpr.append(uri, sp, ep - sp);
          }
          uriExpr.append('\\');
          uriExpr.append(ch);
          sp = ep + 1;
          break;
      }
    }
    if (uriExpr != null) {
      // The tail is appended only when text remains after the last special character.
      if (sp < len) {
        uriExpr.append(uri, sp, len - sp);
      }
      regexpr = uriExpr;
    } else {
      regexpr = uri;
    }
    return regexpr;
  }
}
