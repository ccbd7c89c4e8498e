package org.meldaren.emassa.models

/**
 * Paging data of a list response; nothing reads it yet, so every field may be absent.
 */
data class PaginationInfo(
    val page: Int? = null,
    val limit: Int? = null,
    val total: Int? = null
)
