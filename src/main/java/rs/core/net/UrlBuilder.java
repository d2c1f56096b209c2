/*
 * An abstract rewriter that maps one URL string to another.
 */
package rs.core.net;

public abstract class UrlBuilder {
   public abstract String buildUrl(String url);
}
