/*
 * Starts an embedded backend before the Capacitor bridge comes up. The bundled web files are
 * copied into the app's files directory, and a config file is created on first run. A restart
 * callback is registered, the backend is started with the data directory, and then the printer
 * plugin is registered. On restart, the backend calls back into reiniciaApp, which hands the
 * current process id to ReinicioActivity. onDestroy stops the backend.
 */
package com.raldavel.pdvoffline;

import android.content.Intent;
import android.os.Bundle;

import app.App;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class MainActivity extends BridgeActivity {

    private static final String CONFIG = "config_pdv_offline.yaml";
    private static final String TOKEN_PADRAO = "troque-por-um-valor-aleatorio";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        File dados = getFilesDir();
        try {
            // Runs on every launch; FileOutputStream truncates existing files, so bundled files
            // always overwrite older copies, while files no longer bundled are left in place.
            copiaAssets("public", new File(dados, "frontend"));
            preparaConfig(new File(dados, CONFIG));
            // Set before iniciar, so the backend already has the callback when it starts.
            App.defineReiniciador(this::reiniciaApp);
            App.iniciar(dados.getAbsolutePath());
        } catch (Exception erro) {
            // Any setup failure aborts activity creation instead of leaving the bridge without a
            // backend.
            throw new RuntimeException("erro ao iniciar o PDV", erro);
        }
        // Registered before super.onCreate, where BridgeActivity builds the bridge from the
        // plugins registered so far.
        registerPlugin(ImpressoraBluetoothPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        App.parar();
        super.onDestroy();
    }

    private void reiniciaApp() {
        // Abre a tela de reinício numa nova tarefa, passando o pid atual
        // para que ela encerre este processo e relance o app.
        runOnUiThread(() -> {
            Intent intencao = new Intent(this, ReinicioActivity.class);
            // ReinicioActivity kills this pid before relaunching.
            intencao.putExtra(ReinicioActivity.EXTRA_PID, android.os.Process.myPid());
            // Required when starting the activity in a separate task, so it can outlive this one.
            intencao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intencao);
        });
    }

    private void preparaConfig(File config) throws IOException {
        // An existing config is never replaced, so the token generated on first run is kept.
        if (config.exists()) {
            return;
        }
        String modelo;
        try (InputStream entrada = getAssets().open(CONFIG)) {
            modelo = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Every occurrence of the placeholder becomes a random 32-character hex string, which is
        // the 36-character UUID with its 4 dashes removed.
        Files.write(
            config.toPath(),
            modelo.replace(TOKEN_PADRAO, UUID.randomUUID().toString().replace("-", "")).getBytes(StandardCharsets.UTF_8)
        );
    }

    private void copiaAssets(String caminho, File destino) throws IOException {
        // A path with no children is treated as a file and copied; a path with children is a
        // directory and is walked recursively.
        String[] itens = getAssets().list(caminho);
        if (itens != null && itens.length > 0) {
            if (!destino.isDirectory() && !destino.mkdirs()) {
                throw new IOException("não foi possível criar " + destino);
            }
            for (String item : itens) {
                copiaAssets(caminho + "/" + item, new File(destino, item));
            }
            return;
        }
        copiaArquivo(caminho, destino);
    }

    private void copiaArquivo(String caminho, File destino) throws IOException {
        try (InputStream entrada = getAssets().open(caminho);
             OutputStream saida = new FileOutputStream(destino)) {
            byte[] bloco = new byte[65536];
            // read returns -1 at end of stream, which ends the loop; data is copied in 64 KiB
            // blocks.
            for (int lidos; (lidos = entrada.read(bloco)) > 0;) {
                saida.write(bloco, 0, lidos);
            }
        }
    }
}
