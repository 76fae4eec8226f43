/*
 * Private helper that passes datos to api.registrarCuenta and returns its Activacion.
 */
package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

import org.json.JSONObject

private suspend fun MainViewModel.registrarseRespuestaSuspend(datos: JSONObject): ApiObberix.Activacion = api.registrarCuenta(datos)
