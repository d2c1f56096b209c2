/*
 * Pairs a url with the directory it belongs in.
 */
package rs.core.file

class FileRequest(val url: String, val dir: DirectoryPath)
