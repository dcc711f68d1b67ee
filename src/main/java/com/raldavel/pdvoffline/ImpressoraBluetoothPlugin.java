/*
 * Implements a Capacitor plugin with two calls: listar returns the paired Bluetooth devices, and
 * imprimir decodes a Base64 payload and writes it to one device over an RFCOMM socket. On Android
 * 12 and newer, both calls first check the BLUETOOTH_CONNECT permission. If it is missing they
 * request it and stop, and the permission callback runs the same method again. All work goes
 * through executa, which turns each failure into a call rejection with a message for the user.
 * listar runs on the calling thread, while imprimir runs on the bridge's background executor.
 */
package com.raldavel.pdvoffline;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

// Envia conteúdo bruto (recebido em Base64) direto à impressora via
// Bluetooth Clássico (Serial Port Profile).
@CapacitorPlugin(
    name = "ImpressoraBluetooth",
    permissions = {
        @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT})
    }
)
public class ImpressoraBluetoothPlugin extends Plugin {

    // The standard Serial Port Profile service UUID, used to find the RFCOMM channel on the
    // printer.
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @PluginMethod
    public void listar(PluginCall call) {
        // When this returns true, a permission request is pending, and listarComPermissao will
        // call listar again later.
        if (precisaPermissao(call, "listarComPermissao")) return;
        executa(
            call,
            () -> {
                BluetoothAdapter adaptador = adaptador();
                JSArray impressoras = new JSArray();
                // Only devices already paired are listed; no discovery is done, so with nothing
                // paired the result is an empty array.
                for (BluetoothDevice dispositivo : adaptador.getBondedDevices()) {
                    JSObject item = new JSObject();
                    // Devices with a null or empty name are shown by their address instead.
                    item.put("nome", nome(dispositivo));
                    item.put("endereco", dispositivo.getAddress());
                    impressoras.put(item);
                }
                JSObject resultado = new JSObject();
                resultado.put("impressoras", impressoras);
                call.resolve(resultado);
            }
        );
    }

    @PluginMethod
    public void imprimir(PluginCall call) {
        if (precisaPermissao(call, "imprimirComPermissao")) return;
        String endereco = call.getString("endereco");
        String dados = call.getString("dados");
        // Empty strings are rejected the same as missing ones, before any Bluetooth work starts.
        if (endereco == null || endereco.isEmpty() || dados == null || dados.isEmpty()) {
            call.reject("Informe a impressora e o conteúdo do cupom");
            return;
        }
        // connect and write block, so the whole print runs on the bridge executor rather than on
        // the plugin call thread.
        getBridge().execute(
            () ->
                executa(
                    call,
                    () -> {
                        // A malformed address makes getRemoteDevice throw
                        // IllegalArgumentException, which reaches the generic catch in executa.
                        BluetoothDevice dispositivo = adaptador().getRemoteDevice(endereco);
                        // try-with-resources closes the socket after the pause or after a failure,
                        // so each print opens and closes its own connection.
                        try (BluetoothSocket socket = dispositivo.createRfcommSocketToServiceRecord(SERIAL)) {
                            socket.connect();
                            OutputStream saida = socket.getOutputStream();
                            // Invalid Base64 throws IllegalArgumentException rather than
                            // IOException, so it bypasses the printer message below and gets the
                            // generic prefix.
                            saida.write(Base64.decode(dados, Base64.DEFAULT));
                            saida.flush();
                            // Espera antes de fechar o socket.
                            Thread.sleep(800);
                        } catch (IOException erro) {
                            // Only I/O failures get this message naming the device; the
                            // IOException is kept as the cause.
                            throw new ErroDaImpressora(
                                "Não foi possível imprimir em " +
                                nome(dispositivo) +
                                ". Confira se ela está ligada, perto do aparelho e com papel.",
                                erro
                            );
                        }
                        // Resolves only after the socket has been closed.
                        call.resolve();
                    }
                )
        );
    }

    @PermissionCallback
    private void listarComPermissao(PluginCall call) {
        // Checked again because the user may have denied the request.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("Sem permissão de Bluetooth o caixa não encontra a impressora");
            return;
        }
        // Permission is now granted, so precisaPermissao returns false and the listing goes ahead.
        listar(call);
    }

    @PermissionCallback
    private void imprimirComPermissao(PluginCall call) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("Sem permissão de Bluetooth o caixa não imprime na impressora");
            return;
        }
        // Runs the same validation and print path as the first call.
        imprimir(call);
    }

    private boolean precisaPermissao(PluginCall call, String callback) {
        // Below Android 12 (S), BLUETOOTH_CONNECT is not a runtime permission, so no check is made
        // there.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetooth") != PermissionState.GRANTED
        ) {
            // Capacitor keeps the call and later invokes the method named by callback with it.
            requestPermissionForAlias("bluetooth", call, callback);
            return true;
        }
        return false;
    }

    // Every failure is an ErroDaImpressora, which executa rejects with its message unchanged.
    private BluetoothAdapter adaptador() throws ErroDaImpressora {
        BluetoothManager gerenciador = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adaptador = gerenciador == null ? null : gerenciador.getAdapter();
        if (adaptador == null) {
            throw new ErroDaImpressora("Este aparelho não tem Bluetooth", null);
        }
        if (!adaptador.isEnabled()) {
            throw new ErroDaImpressora("Ligue o Bluetooth do aparelho para usar a impressora", null);
        }
        return adaptador;
    }

    private static String nome(BluetoothDevice dispositivo) {
        String nome = dispositivo.getName();
        return nome == null || nome.isEmpty() ? dispositivo.getAddress() : nome;
    }

    // Catch order matters: printer errors pass through as written, SecurityException covers
    // permission revoked at runtime, and anything else gets a generic prefix.
    private void executa(PluginCall call, Acao acao) {
        try {
            acao.roda();
        } catch (ErroDaImpressora erro) {
            call.reject(erro.getMessage(), erro);
        } catch (SecurityException erro) {
            call.reject("Sem permissão de Bluetooth", erro);
        } catch (Exception erro) {
            call.reject("Falha na impressora Bluetooth: " + erro.getMessage(), erro);
        }
    }

    private interface Acao {
        void roda() throws Exception;
    }

    // A checked exception so that adaptador and the print block must declare it, keeping user
    // messages apart from unexpected failures.
    private static class ErroDaImpressora extends Exception {

        ErroDaImpressora(String mensagem, Throwable causa) {
            super(mensagem, causa);
        }
    }
}
