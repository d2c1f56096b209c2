/*
 * Message text with a flag marking it important.
 */
package yo.viewmodel

class Notice(
    @JvmField var message: String,
    @JvmField var isImportant: Boolean)
