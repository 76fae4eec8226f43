/*
 * Fetches a business photo by id and version through the API.
 */
package com.obberix.app.viewmodel

internal suspend fun MainViewModel.fotoNegocio(token: String, id: Long, version: Int) = api.foto(token, id, version)
