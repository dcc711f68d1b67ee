package app;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in do backend Go (libgojni), que não se tem aqui: sombra do Robolectric para app.App,
// registrada em robolectric.properties. Guarda a pasta em que foi iniciado, se está rodando e o
// Reiniciador recebido; pedeReinicio faz o que o lado Go faz quando precisa reiniciar o app.
@Implements(value = App.class, isInAndroidSdk = false)
public class ShadowApp {
    public static String diretorio;
    public static boolean rodando;
    public static Reiniciador reiniciador;

    /**
     * Empty, where the gomobile class calls its native _init, so loading App needs no Go library.
     */
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static String iniciar(String pasta) {
        diretorio = pasta;
        rodando = true;
        return null;
    }

    @Implementation
    protected static void parar() {
        rodando = false;
    }

    @Implementation
    protected static void defineReiniciador(Reiniciador novo) {
        reiniciador = novo;
    }

    public static void pedeReinicio() {
        reiniciador.reiniciar();
    }
}
