/*
 * Suspends the caller until the pager finishes animating to page i.
 */
package com.obberix.app.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollAPagina(pager: PagerState, i: Int) {
    pager.animateScrollToPage(i)
}
