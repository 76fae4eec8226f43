/*
 * Suspends until the epoch-millisecond time hasta, then calls revisarVencimiento; a time already
 * past triggers it at once.
 */
package com.obberix.app.viewmodel

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.programarVencimientoSuspend(hasta: Long) {
    delay((hasta - System.currentTimeMillis()).coerceAtLeast(0L))
    revisarVencimiento()
}
