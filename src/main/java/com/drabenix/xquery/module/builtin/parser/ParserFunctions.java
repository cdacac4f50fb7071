/*
 * Supplies the built-in XQuery module registered under the URI "xquery:modules:parser", whose
 * registered "parse" function turns a string into parsed output for a given content type. begin
 * returns the QueryRuntime itself as the module context, so the static functions cast their
 * context argument to QueryRuntime. parse wraps the string in a UTF16StringStream, which serves
 * its characters as UTF-16LE bytes, and hands that stream to a parser from the runtime's factory
 * for the content type. nameForContentType turns a content type into a display name, localized
 * through a resource bundle when possible.
 */
package com.drabenix.xquery.module.builtin.parser;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSLanguage;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.streaming.Parser;
import com.drabenix.xquery.streaming.ParserFactory;
import com.drabenix.xquery.streaming.parser.StreamingParserOptions;

import java.io.IOException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The function library proper.
 */
public class ParserFunctions extends BuiltInModule {

   /**
    * Eagerly built single instance; the private constructor keeps getInstance the only way to
    * reach the module.
    */
   private static final ParserFunctions INSTANCE = new ParserFunctions();
   private static final XSLanguage EMPTY_LANG = new XSLanguage();

   private ParserFunctions() {
      super("xquery:modules:parser", ParserFunctions.class.getResourceAsStream("xquery_modules_parser.xml"));
      register("parse", BuiltInModule.QUERY_RUNTIME_FACTORY);
   }

   public static ParserFunctions getInstance() {
      return INSTANCE;
   }

   @Override
   public Object begin(QueryRuntime queryRuntime, String moduleURI, QName qname) throws TLException {
      // The runtime itself is the context object that each function receives, which is why the
      // functions cast context to QueryRuntime.
      return queryRuntime;
   }

   public static XSString nameForContentType(Object context,
                                             XSString result,
                                             XSString contentType) {
      // EMPTY_LANG is an empty language, so the four-argument version uses Locale.getDefault().
      return nameForContentType(context, result, contentType, EMPTY_LANG);
   }

   /**
    * Looks up a display name for a content type, localized by language when one is given; result
    * is empty when the type is empty, has no parser factory, or no simple name.
    */
   public static XSString nameForContentType(Object context,
                                             XSString result,
                                             XSString contentType,
                                             XSLanguage language) {
      // Clearing first means that every path that finds no name returns an empty result rather
      // than stale content.
      result.makeEmpty();
      if (!contentType.isEmpty()) {
         ParserFactory factory = ((QueryRuntime)context).getParserFactory(contentType);

         if (factory != null) {
            CharArrayReference simpleName = factory.simpleName(contentType);

            if (simpleName != CharArrayReference.NULL_REFERENCE) {
               // A tag such as "fr-CA" becomes Locale.forLanguageTag("fr-CA"), and ResourceBundle
               // then searches from the most specific bundle to the least specific.
               Locale locale =
                  language.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(language.toString());

               try {
                  result.attach(ResourceBundle.getBundle("ContentTypeSimpleName", locale).getString(simpleName
                     .toString()));
               } catch (MissingResourceException ex) {
                  // Both a missing bundle and a missing key throw MissingResourceException, so
                  // either case falls back to the unlocalized simple name.
                  result.attach(simpleName);
               }
            }
         }
      }

      return result;
   }

   public static OutputSequence parse(Object context,
                                      OutputSequence result,
                                      XSString document,
                                      XSString contentType) throws TLException {
      assert context instanceof QueryRuntime;
      assert result != null && document != null && contentType != null;
      assert !contentType.isEmpty();

      // Short-circuit if there's nothing to parse.

      if (document.isEmpty()) {
         // An empty document returns result untouched and never looks up a parser factory.
         return result;
      }

      QueryRuntime queryRuntime = (QueryRuntime)context;
      Parser parser = queryRuntime.getParserFactory(contentType).newParser(queryRuntime, null, contentType);
      // The same object fills both stream arguments, since it is both a RandomAccessInputStream
      // and the PropertyAccessor that reports byte size, content type and UTF-16LE encoding.
      UTF16StringStream inputStream = new UTF16StringStream(document, contentType);

      try {
         parser.parse(queryRuntime, null, result, inputStream, inputStream, StreamingParserOptions.RANDOM_ACCESS);
      } catch (IOException ex) {
         // The stream reads from an in-memory string and its read methods declare no IOException;
         // with assertions disabled, a caught exception is dropped and result is returned as it
         // stands.
         assert false : "Never thrown by UTF16StringStream.";
      }

      return result;
   }

}
