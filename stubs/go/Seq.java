/*
 * Loading this class loads no native library, unlike gomobile's Seq, whose static initializer
 * loads gojni.
 */
package go;

// Stand-in do go.Seq do gomobile (runtime Java que nenhum registro serve), com só o que
// app.App chama. Sem a biblioteca nativa do Go não há referências a contar.
public final class Seq {
    private Seq() {}

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}

    public interface Proxy {
        int incRefnum();
    }
}
