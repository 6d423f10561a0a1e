/*
 * Stand-in for the platform's search schema type SearchResults. The tag library only uses it as a
 * property type of SearchBean, so it carries nothing.
 */
package com.qualara.search.schema;

public class SearchResults {
}
