/*
 * Names of the elements and attributes in stored procedure metadata, gathered as interface
 * constants, which Java makes public static final. Some, such as procedure, query, external and
 * access-control-context, are the same strings ListProcedures registers with its parser;
 * LOCATION_HINT's value is location, not its constant name.
 */
package com.drabenix.xquery.framework.stored;

/**
 * Name of stored procedure fields (metadata).
 * 
 */
interface Procedure {
	String PROCEDURE = "procedure";
	String NAME = "name";
	String RETURNS = "returns";
	String STATE = "state";
	String QUERY = "query";
	String COMPILED = "compiled";
	String ENVIRONMENT = "environment";
	String BASE_URI = "base-uri";
	String NAME_TABLE = "name-table";
	String QUERIABLE = "queriable";
	String VERSION = "version";
	String URI = "uri";
	String URL = "url";
	String INDEX = "index";
	String NAMESPACE = "namespace";
	String LOCAL_NAME = "local-name";
	String EXTERNAL = "external";
	String TYPE = "type";
	String DEFAULT_ELEMENT_NAMESPACE = "default-element-namespace";
	String DEFAULT_FUNCTION_NAMESPACE = "default-function-namespace";
	String PREFIX = "prefix";
	String METHOD = "method";
	String DYNAMIC = "dynamic";
	String RESOURCES = "resources";
	String SCHEMA = "schema";
	String MODULE = "module";
	String SERVICE = "service";
	String LOCATION_HINT = "location";
	String OPERATION = "operation";
	String PORT = "port";
	String REGULAR_EXPRESSION = "regular-expression";
	String VALUE = "value";
	String FLAGS = "flags";
	String XQUERY_VERSION = "xquery-version";
	String OPTION = "option";
	String ACCESS_CONTROL_CONTEXT = "access-control-context";
	String LAST_COMPILED = "last-compiled";
}
