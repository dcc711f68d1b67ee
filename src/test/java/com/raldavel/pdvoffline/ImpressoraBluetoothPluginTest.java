/*
 * Exercises the ImpressoraBluetooth Capacitor plugin end to end through the bridge. Each test
 * opens the app with one printer paired, sends JSON messages the way the frontend does and checks
 * the reply script. A null reply means the plugin asked for BLUETOOTH_CONNECT, which is then
 * answered through Inicio.responde; permite grants it up front so a call goes straight through.
 * Printed bytes are read back from the pipe that Inicio.impressora attaches to the socket.
 */
package com.raldavel.pdvoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpressoraBluetoothPluginTest {

    private static final String BALCAO = "00:11:22:33:44:55";
    private MainActivity app;
    /**
     * Incremented before each message, so callbackIds run 1, 2, 3 and a reply is never matched to
     * an earlier call.
     */
    private int chamadas;

    @Before
    public void abre() {
        app = Inicio.abre().get();
        Inicio.pareia(BALCAO, "Balcao");
    }

    private String envia(String metodo, String opcoes) throws Exception {
        return Inicio.envia(app, "{\"callbackId\":\"" + ++chamadas + "\",\"pluginId\":\"ImpressoraBluetooth\",\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
    }

    private static JSONObject resposta(String js) throws Exception {
        // The reply is a script that calls a function with a JSON argument; the text between the
        // first ( and the last ) is parsed as that JSON.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static String erro(String js) throws Exception {
        return resposta(js).getJSONObject("error").getString("message");
    }

    private void permite() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void listarPedeAPermissaoEListaAsPareadasComNomeOuEndereco() throws Exception {
        // A device with an empty name must be listed with its address as the name.
        Inicio.pareia("AA:BB:CC:DD:EE:FF", "");
        assertNull(envia("listar", "{}"));
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        JSONObject dados = resposta(Inicio.responde(app, true)).getJSONObject("data");
        String impressoras = dados.getJSONArray("impressoras").toString();
        assertTrue(impressoras, impressoras.contains("{\"nome\":\"Balcao\",\"endereco\":\"" + BALCAO + "\"}"));
        assertTrue(impressoras, impressoras.contains("{\"nome\":\"AA:BB:CC:DD:EE:FF\",\"endereco\":\"AA:BB:CC:DD:EE:FF\"}"));
    }

    @Test
    public void semPermissaoOuComBluetoothDesligadoListarRecusa() throws Exception {
        assertNull(envia("listar", "{}"));
        assertEquals("Sem permissão de Bluetooth o caixa não encontra a impressora", erro(Inicio.responde(app, false)));
        permite();
        // With the permission already granted, the Bluetooth check is reached, so this call
        // answers at once instead of returning null.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("Ligue o Bluetooth do aparelho para usar a impressora", erro(envia("listar", "{}")));
    }

    @Test
    public void imprimirMandaOsBytesDecodificadosAImpressora() throws Exception {
        permite();
        PipedInputStream impressora = Inicio.impressora();
        byte[] cupom = "Total: R$ 10,00\n".getBytes(StandardCharsets.UTF_8);
        String js = envia("imprimir", "{\"endereco\":\"" + BALCAO + "\",\"dados\":\"" + Base64.getEncoder().encodeToString(cupom) + "\"}");
        assertTrue(js, resposta(js).getBoolean("success"));
        // Reads only what is buffered; the reply came after the write, so the whole decoded
        // receipt is already in the pipe.
        assertArrayEquals(cupom, impressora.readNBytes(impressora.available()));
    }

    @Test
    public void imprimirSemPermissaoRecusa() throws Exception {
        assertNull(envia("imprimir", "{\"endereco\":\"" + BALCAO + "\",\"dados\":\"QQ==\"}"));
        assertEquals("Sem permissão de Bluetooth o caixa não imprime na impressora", erro(Inicio.responde(app, false)));
    }

    @Test
    public void imprimirRecusaSemEnderecoComBase64RuimEQuandoNaoConecta() throws Exception {
        permite();
        assertEquals("Informe a impressora e o conteúdo do cupom", erro(envia("imprimir", "{\"dados\":\"QQ==\"}")));
        // A lone "A" is not valid Base64, so decoding fails and the generic printer failure
        // message is expected.
        assertTrue(erro(envia("imprimir", "{\"endereco\":\"" + BALCAO + "\",\"dados\":\"A\"}")).startsWith("Falha na impressora Bluetooth: "));

        // Inicio.socket gives the same socket the plugin connects through; making connect throw
        // makes the printer look switched off.
        BluetoothSocket socket = Inicio.socket();
        shadowOf(socket).setConnectException(new IOException("desligada"));
        socket.close();
        assertEquals(
            "Não foi possível imprimir em " + BALCAO + ". Confira se ela está ligada, perto do aparelho e com papel.",
            erro(envia("imprimir", "{\"endereco\":\"" + BALCAO + "\",\"dados\":\"QQ==\"}"))
        );
    }
}
