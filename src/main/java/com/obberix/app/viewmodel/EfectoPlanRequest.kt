/*
 * Wraps one suspend call to model.api.efectoPlan with the token and plan id.
 */
package com.obberix.app.viewmodel

internal class EfectoPlanRequest(
    private val model: MainViewModel,
    private val token: String,
    private val planId: String,
) {
    suspend operator fun invoke() = model.api.efectoPlan(token, planId)
}
