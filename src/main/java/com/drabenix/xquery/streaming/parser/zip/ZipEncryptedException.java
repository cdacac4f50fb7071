/*
 * IOException subtype with no added state, caught like other I/O errors.
 */
package com.drabenix.xquery.streaming.parser.zip;

import java.io.IOException;

public class ZipEncryptedException extends IOException {

}
