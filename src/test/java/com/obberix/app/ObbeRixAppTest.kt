/*
 * Checks two things ObbeRixApp does when it starts under Robolectric. First, a default
 * uncaught-exception handler is in place that writes the error to a mailbox file. Second, a later
 * onCreate finds that file and queues a unique "enviar-diagnostico" work.
 */
package com.obberix.app

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ObbeRixAppTest {

    @Test
    fun arrancaConElRegistroDeFallasYProgramaElEnvio() {
        val app = ApplicationProvider.getApplicationContext<ObbeRixApp>()
        // onCreate installed RegistroFallas: an uncaught error is written to the mailbox.
        val manejador = Thread.getDefaultUncaughtExceptionHandler()!!
        // runCatching stops whatever the handler throws or passes on from ending the test. Only
        // the file it leaves behind is checked.
        runCatching { manejador.uncaughtException(Thread.currentThread(), IllegalStateException("prueba")) }
        val buzon = File(app.filesDir, "diagnostico/pendientes.jsonl")
        assertTrue(buzon.readText().contains("excepcion"))

        // The test WorkManager must be set up before the second onCreate, so that the work it
        // schedules lands in the instance queried below.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // The next start finds the mailbox and schedules its send.
        app.onCreate()
        val trabajos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("enviar-diagnostico").get()
        assertEquals(1, trabajos.size)
        // ENQUEUED rather than finished: the send is scheduled during onCreate, not run there.
        assertEquals(WorkInfo.State.ENQUEUED, trabajos[0].state)
    }
}
