/*
 * Wraps one suspend call that passes only the token to model.api.yaPague.
 */
package com.obberix.app.viewmodel

internal class YaPagueRequest(
    private val model: MainViewModel,
    private val token: String,
) {
    suspend operator fun invoke() = model.api.yaPague(token)
}
