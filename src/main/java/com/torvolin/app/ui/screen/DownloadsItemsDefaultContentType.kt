package com.torvolin.app.ui.screen

/** items contentType 缺省 `{ null }`。 */
object DownloadsItemsDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        // Returning null for every item gives all rows one shared content type.
        return null
    }
}
