package app;

import go.Seq;

// API exposta pelo backend Go embutido no app.
public abstract class App {
    static {
        // Seq is loaded before _init so the native methods below have the Go bridge ready when
        // they are called.
        Seq.touch();
        _init();
    }

    private App() {}

    private static native void _init();

    // Ponto de entrada do backend Go.
    public static native String iniciar(String diretorio) throws Exception;

    public static native void parar();

    public static native void defineReiniciador(Reiniciador reiniciador);

    public static void touch() {}

    // Representa no Java um Reiniciador implementado no lado Go.
    private static final class proxyReiniciador implements Seq.Proxy, Reiniciador {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyReiniciador(int refnum) {
            this.refnum = refnum;
            // Ties this proxy to the Go object refnum. incRefnum adds a Go reference each time the
            // proxy is passed back.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void reiniciar();
    }
}
