/*
 * One article as ArticleDetailsActivity receives it in JSON: its title and the url of its page.
 */
package com.lanrania.module_custom.entity

data class ArticleEntityItem(
    val title: String = "",
    val url: String = "",
)
