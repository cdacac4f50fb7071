/*
 * Constant string codes for the unary and binary restriction profiles, collected here so that
 * other classes can refer to them by name. The interface declares no methods, and the numbered
 * binary variants are further codes of the same kind.
 */
package com.drabenix.xquery.optimizer.pushdown;

public interface Profiles {

    //
    // UNARY PROFILES.
    //

    String EXISTENCE = "Cs&"
    ;

    String EMPTY = "Cs|"
    ;

    //
    // BINARY PROFILES.
    //

    String SIMPLE_GENERAL = "Csc?"
    ;

    String SIMPLE_GENERAL_REVERSED = "cCs?"
    ;

    String SIMPLE_IMPLICIT_GENERAL = "sc?"
    ;

    String SIMPLE_IMPLICIT_GENERAL_REVERSED = "cs?"
    ;

    String SIMPLE_GENERAL_EXTERNAL = "Cse?"
    ;

    String SIMPLE_GENERAL_REVERSED_EXTERNAL = "Cce?"
    ;

    String BINARY_GENERAL = "CsCs?"
    ;

    String BINARY_GENERAL2 = "Css?"
    ;

    String BINARY_GENERAL3 = "sCs?"
    ;

    String BINARY_GENERAL4 = "CsC?"
    ;

    String BINARY_GENERAL5 = "$ys?"
    ;

    String BINARY_GENERAL6 = "CC?"
    ;

}
