/*
 * Checks MainActivity's lifecycle against the shadowed backend. Startup copies the frontend and
 * config and starts the backend in the files directory, destroying the activity stops it, and a
 * restart request goes through ReinicioActivity, which kills the old pid and relaunches the app
 * before exiting. The backend calls are read back from ShadowApp's static fields, and every test
 * opens the app through Inicio.abre.
 */
package com.raldavel.pdvoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.App;
import app.ShadowApp;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void iniciaCopiandoFrontendEConfigEComOBackendNaPastaDoApp() throws Exception {
        // Clearing the reiniciador first shows that the non-null value asserted below was set by
        // this start.
        App.defineReiniciador(null);
        MainActivity app = Inicio.abre().get();
        File dados = app.getFilesDir();
        File index = new File(dados, "frontend/index.html");
        assertTrue(Files.readString(index.toPath()).contains("PDV Offline"));
        assertTrue(new File(dados, "frontend/css/pdv.css").isFile());
        assertEquals(dados.getAbsolutePath(), ShadowApp.diretorio);
        assertTrue(ShadowApp.rodando);
        assertNotNull(ShadowApp.reiniciador);
        assertNotNull(app.getBridge().getPlugin("ImpressoraBluetooth"));
        String token = token(dados);

        // Um novo início copia o frontend de novo e mantém o token.
        Files.writeString(index.toPath(), "");
        // Blanking index.html first shows that the copy is redone on every start, not skipped when
        // the file already exists.
        Inicio.abre();
        assertTrue(Files.readString(index.toPath()).contains("PDV Offline"));
        assertEquals(token, token(dados));
    }

    private static String token(File dados) throws Exception {
        String config = Files.readString(new File(dados, "config_pdv_offline.yaml").toPath());
        // The token must be exactly 32 lowercase hex digits followed by a newline; the second
        // start must leave the same value.
        Matcher token = Pattern.compile("token: ([0-9a-f]{32})\n").matcher(config);
        assertTrue(config, token.find());
        return token.group(1);
    }

    @Test
    public void fecharParaOBackend() {
        ActivityController<MainActivity> controle = Inicio.abre();
        controle.pause().stop().destroy();
        assertFalse(ShadowApp.rodando);
    }

    @Test
    public void oBackendReiniciaOAppPelaTelaDeReinicio() {
        MainActivity app = Inicio.abre().get();
        ShadowApp.pedeReinicio();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intencao = shadowOf(app).getNextStartedActivity();
        assertEquals(ReinicioActivity.class.getName(), intencao.getComponent().getClassName());
        // The flags are compared exactly, so no flag other than NEW_TASK may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intencao.getFlags());
        assertEquals(Inicio.PID, intencao.getIntExtra(ReinicioActivity.EXTRA_PID, 0));

        // A saída do processo é barrada para o teste ver que foi pedida.
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, so only System.exit is refused, and it surfaces as the
            // exception checked below.
            @Override
            public void checkPermission(Permission permissao) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("saída " + status);
            }
        });
        ReinicioActivity tela;
        try {
            tela = Robolectric.buildActivity(ReinicioActivity.class, intencao).setup().get();
            assertTrue(ShadowProcess.wasKilled(Inicio.PID));
            // At 700 ms nothing has been relaunched yet; the next 100 ms reach exit(0), which the
            // security manager turns into the exception.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            assertNull(shadowOf(tela).getNextStartedActivity());
            SecurityException saida = assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
            assertEquals("saída 0", saida.getMessage());
        } finally {
            // Removed in finally, so a failed assertion cannot leave exit blocked for later tests.
            System.setSecurityManager(null);
        }
        // The relaunch was started before the exit and is still recorded: MainActivity in a new,
        // cleared task, with the restart screen finishing.
        Intent principal = shadowOf(tela).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), principal.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, principal.getFlags());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void semPidATelaDeReinicioNaoMataNenhumProcesso() {
        // No intent is given, so there is no pid extra, and no kill may be recorded under -1.
        Robolectric.buildActivity(ReinicioActivity.class).setup();
        assertFalse(ShadowProcess.wasKilled(-1));
    }
}
