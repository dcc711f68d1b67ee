/*
 * Drives the app from a terminal under Robolectric. main runs this class through JUnit, and inicia
 * opens MainActivity from its launch intent, prints what startup copied and the token line of the
 * config, then reads stdin one line at a time. A line starting with { goes to the Capacitor
 * bridge, permitir or negar answers the pending permission request, parear adds a bonded device,
 * reiniciar runs the restart path and sair tears the activity down. The static helpers are shared
 * with the tests and keep static state: abre resets it, envia records the callbackId that espera
 * waits for, and responde records the request that espera must treat as already answered.
 */
package com.raldavel.pdvoffline;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.ShadowApp;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowProcess;

// O telefone, não o app: sob o Robolectric, abre o app pelo ícone e lê comandos (ver README). Os
// testes usam o mesmo telefone.
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    /**
     * Set as the process pid by abre; the restart path passes it to ReinicioActivity, which is
     * then checked to have killed exactly this pid.
     */
    static final int PID = 4321;
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Collects every parear, because setBondedDevices replaces the whole bonded set on each call;
     * abre empties it so a run starts with no paired printers.
     */
    private static final Set<BluetoothDevice> pareados = new HashSet<>();
    /**
     * The request that responde last answered; espera compares the current last request to it by
     * identity to notice a new one.
     */
    private static PermissionsRequest pedidoAtendido;
    private static String aguardando;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The exit code is 0 only when every test in the class passed, so whoever started the
        // session can check its outcome.
        Result resultado = JUnitCore.runClasses(Inicio.class);
        resultado.getFailures().forEach(falha -> System.err.println(falha.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    /**
     * The whole interactive session is one test, so it fails only when a helper throws, for
     * instance when espera times out.
     */
    @Test
    public void inicia() throws Exception {
        ActivityController<MainActivity> controle = abre();
        MainActivity app = controle.get();
        System.out.println("backend rodando em " + ShadowApp.diretorio);
        try (Stream<Path> arquivos = Files.walk(new File(app.getFilesDir(), "frontend").toPath())) {
            arquivos.filter(Files::isRegularFile).forEach(arquivo -> System.out.println("copiado: " + arquivo));
        }
        for (String linha : Files.readAllLines(new File(app.getFilesDir(), "config_pdv_offline.yaml").toPath())) {
            if (linha.startsWith("token")) System.out.println(linha);
        }
        System.out.println("WebView carregou " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
        PipedInputStream impressora = impressora();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = entrada.readLine()) != null;) {
            // The limit of 3 keeps spaces in a printer name: "parear AA:BB:CC:DD:EE:FF Caixa 2"
            // gives ["parear", "AA:BB:CC:DD:EE:FF", "Caixa 2"]. JSON is detected on the untrimmed
            // line, so a space before { makes it an unknown command.
            String[] partes = linha.trim().split(" ", 3);
            if (linha.startsWith("{")) {
                mostra(app, envia(app, linha));
            } else if (partes[0].equals("permitir") || partes[0].equals("negar")) {
                mostra(app, responde(app, partes[0].equals("permitir")));
            } else if (partes[0].equals("parear") && partes.length == 3) {
                pareia(partes[1], partes[2]);
                System.out.println("pareada: " + partes[2] + " (" + partes[1] + ")");
            } else if (partes[0].equals("reiniciar")) {
                reinicia();
            } else if (partes[0].equals("sair")) {
                // Pausing, stopping and destroying in this order is what stops the backend, so
                // rodando is printed as false afterwards.
                controle.pause().stop().destroy();
                System.out.println("app fechado; backend rodando: " + ShadowApp.rodando);
                return;
            } else {
                System.out.println("comando desconhecido");
                // Skips the printer check, since an unknown command cannot have printed anything.
                continue;
            }
            // Only bytes already in the pipe are read, so this never blocks. After a print the
            // Bluetooth shadow state is reset and a new pipe is attached for the next receipt.
            if (impressora.available() > 0) {
                byte[] recebido = impressora.readNBytes(impressora.available());
                System.out.println("impressora recebeu: " + new String(recebido, StandardCharsets.UTF_8));
                ShadowBluetoothDevice.reset();
                impressora = impressora();
            }
        }
    }

    // Abre o app como o launcher faz, com o Bluetooth ligado e o processo com pid.
    static ActivityController<MainActivity> abre() {
        // These fields are static, so state from an earlier test or session in the same JVM is
        // cleared before the app opens.
        pareados.clear();
        pedidoAtendido = null;
        ShadowProcess.setPid(PID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PackageManager pacotes = RuntimeEnvironment.getApplication().getPackageManager();
        Intent icone = pacotes.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the activity through create, start and resume, as a launch from the icon
        // would.
        return Robolectric.buildActivity(MainActivity.class, icone).setup();
    }

    static void pareia(String endereco, String nome) {
        BluetoothDevice dispositivo = ShadowBluetoothDevice.newInstance(endereco);
        shadowOf(dispositivo).setName(nome);
        pareados.add(dispositivo);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(pareados);
    }

    // O socket que todas as impressoras do Robolectric usam.
    static BluetoothSocket socket() throws Exception {
        return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(SERIAL);
    }

    // Liga ao socket um cano que guarda o cupom inteiro; devolve o que a impressora recebe.
    static PipedInputStream impressora() throws Exception {
        PipedOutputStream saida = new PipedOutputStream();
        // The capacity is 65536 bytes (1 << 16). Nothing reads until the command returns, so a
        // receipt larger than that would block the writer.
        PipedInputStream recebido = new PipedInputStream(saida, 1 << 16);
        shadowOf(socket()).setOutputStream(saida);
        return recebido;
    }

    // Manda a mensagem ao androidBridge como o frontend faz; devolve a resposta do Capacitor, ou
    // null quando o plugin pede uma permissão antes.
    static String envia(MainActivity app, String mensagem) throws Exception {
        // This has to happen before postMessage, since espera matches the reply by this id; a
        // message without callbackId throws JSONException here.
        aguardando = new JSONObject(mensagem).getString("callbackId");
        ((MessageHandler) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(mensagem);
        return espera(app);
    }

    // O usuário responde ao pedido de permissão pendente.
    static String responde(MainActivity app, boolean permite) throws Exception {
        // Recording the request first means espera returns null only for a later request, not for
        // this one. Every requested permission gets the same answer.
        PermissionsRequest pedido = pedidoAtendido = shadowOf(app).getLastRequestedPermission();
        int[] resultados = new int[pedido.requestedPermissions.length];
        Arrays.fill(resultados, permite ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (permite) {
            // Granting or denying in the shadow application keeps later permission checks
            // consistent with the result delivered next.
            shadowOf(app.getApplication()).grantPermissions(pedido.requestedPermissions);
        } else {
            shadowOf(app.getApplication()).denyPermissions(pedido.requestedPermissions);
        }
        app.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
        return espera(app);
    }

    private static String espera(MainActivity app) throws Exception {
        // For callbackId 3 the marker is "callbackId":"3"; only the last evaluated script is
        // inspected.
        String marca = "\"callbackId\":\"" + aguardando + "\"";
        // Up to 1000 rounds with a 10 ms sleep each, so roughly 10 s or more before giving up.
        // Each round runs pending main-looper tasks, because the plugin may reply from another
        // thread by posting there.
        for (int vez = 0; vez < 1000; vez++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains(marca)) return js;
            // A request other than the one last answered means the plugin stopped to ask for a
            // permission and has no reply yet. Right after abre, pedidoAtendido is null, so any
            // request counts as new.
            if (shadowOf(app).getLastRequestedPermission() != pedidoAtendido) return null;
            Thread.sleep(10);
        }
        throw new AssertionError("o Capacitor não respondeu a " + aguardando);
    }

    private static void mostra(MainActivity app, String resposta) {
        if (resposta != null) {
            System.out.println(resposta);
        } else {
            System.out.println("permissão pedida: " + Arrays.toString(shadowOf(app).getLastRequestedPermission().requestedPermissions) + " (permitir / negar)");
        }
    }

    private static void reinicia() {
        // The backend's restart request goes through the registered Reiniciador; idling the looper
        // lets the app start the restart screen.
        ShadowApp.pedeReinicio();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intencao = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // -1 is printed when the intent carries no pid.
        System.out.println("tela de reinício: " + intencao + " pid " + intencao.getIntExtra(ReinicioActivity.EXTRA_PID, -1));
        ReinicioActivity tela = Robolectric.buildActivity(ReinicioActivity.class, intencao).setup().get();
        System.out.println("pid encerrado: " + (ShadowProcess.wasKilled(PID) ? PID : "nenhum"));
        // Within the 800 ms idled below, ReinicioActivity starts MainActivity again and then exits
        // the process (MainActivityTest traces this). That is why the relaunch is printed from a
        // shutdown hook, which still runs on System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent relancado = shadowOf(tela).getNextStartedActivity();
            System.out.println("relançado: " + relancado.getComponent().flattenToShortString() + " flags 0x" + Integer.toHexString(relancado.getFlags()));
        }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }
}
